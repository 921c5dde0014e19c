/*
 * Launches the app through Host and prints what it shows: the URL last loaded into the web view,
 * the files now in ContentManagerQS.APP_DIR, and the window's flags in hex, with a note when the
 * window has no title. Nothing is asserted, so the run fails only if launching or reading these
 * values throws.
 */
package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.view.Window;

import com.brivorio.android.lepton.schneider.Schneider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The start: Robolectric hosts the launcher activity Schneider, with the content server stand-in
 * serving the sample content, and this prints what the app shows. Run it with
 * mvn -q test -Dtest=StartSchneider
 */
@RunWith(RobolectricTestRunner.class)
public class StartSchneider {
    @Test
    public void start() throws Exception {
        Schneider app = Host.launch().get();
        System.out.println("Page loaded:    " + shadowOf(UI.thisUI.webView).getLastLoadedUrl());
        // File.list() gives null for a folder that does not exist, and Arrays.toString prints that
        // as null.
        System.out.println("Files in " + ContentManagerQS.APP_DIR + ": " + Arrays.toString(new File(ContentManagerQS.APP_DIR).list()));
        System.out.println("Window flags:   0x" + Integer.toHexString(app.getWindow().getAttributes().flags)
                + (app.getWindow().hasFeature(Window.FEATURE_NO_TITLE) ? ", no title" : ""));
    }
}
