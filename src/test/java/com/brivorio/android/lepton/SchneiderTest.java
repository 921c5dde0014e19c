/*
 * Launch-level tests. They check the settings the app applies, its window flags, and that the
 * downloaded content matches the served files byte for byte. They also check that the page comes
 * from index.html with the bridge attached, and that a failing model load keeps the model already
 * shown.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.view.WindowManager;

import com.brivorio.android.lepton.schneider.Schneider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SchneiderTest {
    @Test
    public void launchSetsTheAppUpDownloadsTheContentAndLoadsThePage() throws Exception {
        Schneider app = Host.launch().get();

        assertEquals("Schneider", Lepton.APP_NAME);
        assertTrue(Lepton.VR_ENABLED && Lepton.ARCORE_ENABLED);
        assertEquals("com.brivorio.android.lepton.schneider.fileprovider", Lepton.FILE_PROVIDER);
        assertEquals(10.0F, LeptonMaterial.TEXT_BOX_FONT_SCALE, 0);
        assertEquals("http://content.example/6337028", ContentManagerQS.BASE_URL);
        assertTrue(app.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // FLAG_FULLSCREEN is one bit of the flags field, so the test masks it.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (String file : Files.readAllLines(new File(Host.CONTENT, "content.txt").toPath()))
            assertEquals(file, -1, Files.mismatch(new File(Host.CONTENT, file).toPath(), new File(ContentManagerQS.APP_DIR, file).toPath()));
        // Only confirms which page was loaded last; the rest of the URL is not checked.
        assertTrue(shadowOf(UI.thisUI.webView).getLastLoadedUrl().endsWith("/index.html"));
        assertTrue(shadowOf(UI.thisUI.webView).getJavascriptInterface("leptonAndroid") instanceof UI.Bridge);
    }

    @Test
    public void aModelThatFailsToLoadLeavesTheModelShown() throws Exception {
        UI.Bridge page = Host.loadModel();
        LeptonModel shown = Lepton.MODEL;
        page.loadModel("missing.xml");
        Host.frame(0);
        // The failed load changes nothing: the same object stays in Lepton.MODEL, and MODEL_LOADED
        // still names the old file.
        assertSame(shown, Lepton.MODEL);
        assertEquals("product.xml", LeptonRenderer.MODEL_LOADED);
        // Passes only if driving a sequence on the kept model does not throw.
        page.setSequenceP("open", "5");
    }
}
