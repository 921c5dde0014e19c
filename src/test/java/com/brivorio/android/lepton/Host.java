package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.brivorio.android.lepton.schneider.Schneider;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The host's part in tests: the content server stand-in, the launch, the frames and the clock. */
public class Host {
    static final File CONTENT = new File("stubs/content");
    private static ContentServer server;

    /** Launches Schneider as Android would and waits until the listed content is downloaded. */
    static Schneider launch() throws Exception {
        if (server == null) server = new ContentServer(CONTENT, "http://content.example/6337028");
        Schneider app = org.robolectric.Robolectric.buildActivity(Schneider.class).setup().get();
        awaitContent();
        return app;
    }

    static void awaitContent() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (String file : Files.readAllLines(new File(CONTENT, "content.txt").toPath()))
            while (!ContentManagerQS.fileExistsAndComplete(file) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** Advances the clock and runs one GL frame, then what it posted to the page. */
    static void frame(long millis) {
        SystemClock.sleep(millis);
        new LeptonRenderer().onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
