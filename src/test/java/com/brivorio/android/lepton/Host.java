/*
 * Starts the app under Robolectric against a local content server after resetting the app's static
 * state. It then waits for the listed content to download. After that, tests use page() to act as
 * the JavaScript, frame() to advance the clock and run one render step, and sent() to read back
 * what the app pushed to the page by scanning the log.
 */
package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.brivorio.android.lepton.schneider.Schneider;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The host's part in tests: the content server stand-in, the launch, the frames and the clock. */
public class Host {
    static final File CONTENT = new File("stubs/content");
    private static ContentServer server;

    /** Launches Schneider as Android would and waits until the listed content is downloaded. */
    static ActivityController<Schneider> launch() throws Exception {
        ActivityController<Schneider> app = start();
        awaitContent();
        return app;
    }

    static ActivityController<Schneider> start() throws Exception {
        // The server is built once per JVM and reused by every later test; it serves the files
        // under stubs/content.
        if (server == null) server = new ContentServer(CONTENT, "http://content.example/6337028");
        // The app's state is static and outlives a test: start from a new process's values.
        Lepton.MODEL = null;
        Lepton.RUNNING = null;
        LeptonScript.MULTI_SCRIPT = false;
        LeptonScript.ANIMATION_PAUSED = false;
        LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED = null;
        VR.ACTIVE = VR_Activity.VR_ONLY_MODE = VR_Activity.MAIN_ACTIVITY_STARTED = VR_Activity.LOAD_ON_SECOND_RESUME = false;
        VR_Activity.STARTED_FROM = VR_Activity.StartedFrom.UNKNOWN;
        LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
        UI.GLOBAL_VAR.clear();
        // Under Robolectric this moves the simulated clock forward by a second instead of
        // blocking.
        SystemClock.sleep(1000);
        return Robolectric.buildActivity(Schneider.class).setup();
    }

    static void awaitContent() throws Exception {
        // The 20-second limit covers all the files in content.txt together; on timeout the method
        // returns without failing, and the test's own checks show what is missing.
        long end = System.currentTimeMillis() + 20000;
        for (String file : Files.readAllLines(new File(CONTENT, "content.txt").toPath()))
            while (!ContentManagerQS.fileExistsAndComplete(file) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** Launches the app and has the page load the sample model. */
    static UI.Bridge loadModel() throws Exception {
        launch();
        page().loadModel("product.xml");
        // A zero-length frame lets the renderer pick up the requested model without moving any
        // animation.
        frame(0);
        return page();
    }

    static UI.Bridge page() {
        return (UI.Bridge) shadowOf(UI.thisUI.webView).getJavascriptInterface("leptonAndroid");
    }

    /** Advances the clock and runs one GL frame, then what it posted to the page. */
    static void frame(long millis) {
        SystemClock.sleep(millis);
        // Runs the renderer's frame step on the test thread; the GL argument is null.
        new LeptonRenderer().onDrawFrame(null);
        // Runs what execute posted, so the page's JavaScript is logged before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void frames(int count, long millis) {
        for (int i = 0; i < count; i++) frame(millis);
    }

    /** The JavaScript that the app sent to the page since the last call. */
    static List<String> sent() {
        List<String> js = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lepton"))
            if (item.msg.startsWith("UI.execute ")) js.add(item.msg.substring(11));
        ShadowLog.clear();
        return js;
    }

    static boolean sent(String part) {
        // This also empties the log, so a second check for the same text fails unless the app sent
        // it again.
        for (String js : sent()) if (js.contains(part)) return true;
        return false;
    }
}
