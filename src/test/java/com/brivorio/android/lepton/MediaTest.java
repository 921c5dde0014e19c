/*
 * Robolectric tests of media, starting from a full launch. They cover content download with its
 * .part files, two concurrent downloads of one file, and an unreachable server simulated through
 * the proxy port. They also cover video textures on model materials and the text-to-speech bridge.
 * Shadow MediaPlayers are collected as they are created, so a test can count them and check their
 * source and state.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.brivorio.android.lepton.schneider.Schneider;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/** Content download, video textures and speech, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Filled in creation order by the listener that playable registers; JUnit builds a new
     * instance for each test, so each test gets a new list.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** The host's part: MediaPlayer plays a source only once the run knows it. */
    private void playable(String source) {
        // Registers a 1000 ms clip with no preparation delay for exactly this data source;
        // ShadowMediaPlayer cannot take a source that has no registered info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
    }

    private static LeptonTexture screen() {
        return Lepton.MODEL.materialsByName.get("screen").texture;
    }

    /**
     * Swaps the http.proxyPort system property and returns the old value so it can be restored;
     * port "1" makes the app's requests fail to connect.
     */
    private static String port(String port) {
        String old = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", port);
        return old;
    }

    @Test
    public void contentComesThroughPartFilesAndASecondStartFetchesOnlyWhatIsMissing() throws Exception {
        ActivityController<Schneider> app = Host.launch();
        File dir = new File(ContentManagerQS.APP_DIR);
        // After a complete download, a listed file leaves no .part file behind.
        assertFalse(new File(dir, "clip.mp4.part").exists());
        // Edits a complete file and turns index.html into a partial download: fileExists accepts
        // the .part file, but fileExistsAndComplete does not.
        Files.writeString(new File(dir, "product.xml").toPath(), "kept");
        new File(dir, "index.html").delete();
        Files.writeString(new File(dir, "index.html.part").toPath(), "<html>");
        assertTrue(ContentManagerQS.fileExists("index.html"));
        assertFalse(ContentManagerQS.fileExistsAndComplete("index.html"));

        // The second launch leaves the complete product.xml alone, so the edited text survives,
        // while index.html is fetched whole and its .part file removed.
        app.pause().stop().destroy();
        Host.launch();
        assertEquals(dir.getPath(), ContentManagerQS.APP_DIR);
        assertTrue(ContentManagerQS.fileExistsAndComplete("index.html"));
        assertFalse(new File(dir, "index.html.part").exists());
        assertEquals("kept", Files.readString(new File(dir, "product.xml").toPath()));
    }

    @Test
    public void aFileAskedForTwiceAtOnceIsDownloadedWhole() throws Exception {
        Host.launch();
        File folder = Files.createTempDirectory("content").toFile();
        // 1 << 24 is 16,777,216 bytes, from a fixed seed, so both threads are likely to be
        // mid-download at the same time.
        byte[] data = new byte[1 << 24];
        new Random(1).nextBytes(data);
        Files.write(new File(folder, "big.bin").toPath(), data);
        // Creating the second server changes the proxy port; the old value is restored in finally
        // so later tests reach the shared server again.
        String serverPort = System.getProperty("http.proxyPort");
        ContentServer server = new ContentServer(folder, ContentManagerQS.BASE_URL);
        List<Boolean> done = new Vector<Boolean>();
        try {
            List<Thread> downloads = new ArrayList<Thread>();
            // Vector's synchronized add lets both threads record their results.
            for (int i = 0; i < 2; i++) downloads.add(new Thread(() -> done.add(ContentManagerQS.download("big.bin"))));
            for (Thread download : downloads) download.start();
            for (Thread download : downloads) download.join();
        } finally {
            server.close();
            port(serverPort);
        }
        // Both calls report success, and Files.mismatch returns -1 only when the local copy
        // matches the source byte for byte.
        assertEquals("[true, true]", done.toString());
        assertEquals(-1, Files.mismatch(new File(folder, "big.bin").toPath(), new File(ContentManagerQS.APP_DIR, "big.bin").toPath()));
    }

    @Test
    public void anUnreachableServerLeavesTheAppRunningAndVRWaitsForIt() throws Exception {
        String serverPort = port("1");
        try {
            // start instead of launch, because with every request failing there is no content to
            // wait for.
            ActivityController<Schneider> app = Host.start();
            assertFalse(app.get().isFinishing());
            // With no complete local copy, the page is loaded from the server's URL, and the
            // activity keeps running.
            assertTrue(shadowOf(UI.thisUI.webView).getLastLoadedUrl().startsWith("http://content.example/6337028/"));
            assertFalse(ContentManagerQS.download("product.xml"));

            // With VR active, a failing download does not return. It raises both waiting flags and
            // retries, and the loop polls the flag for up to 100 × 20 ms = 2 s.
            VR.ACTIVE = true;
            Thread download = new Thread(() -> ContentManagerQS.download("product.xml"));
            download.start();
            for (int i = 0; i < 100 && !LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR; i++) Thread.sleep(20);
            assertTrue(LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR && LeptonRenderer.WAITING_FOR_DOWNLOAD_VR);
            // Restoring the port lets the same call finish, which clears both flags.
            port(serverPort);
            download.join(5000);
            assertTrue(ContentManagerQS.fileExistsAndComplete("product.xml"));
            assertFalse(LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR || LeptonRenderer.WAITING_FOR_DOWNLOAD_VR);
        } finally {
            port(serverPort);
            // Both values are process-wide, so they are restored even if an assertion fails.
            VR.ACTIVE = false;
        }
    }

    @Test
    public void aVideoPlaysOnATexturedMaterialFromThePage() throws Exception {
        ActivityController<Schneider> app = Host.launch();
        // The app plays the copy under APP_DIR, so that exact path is registered.
        String clip = ContentManagerQS.APP_DIR + File.separator + "clip.mp4";
        playable(clip);
        UI.Bridge page = Host.page();
        // Before any model exists, the request is held, and no player is created until the model
        // has loaded and a frame has run.
        page.playVideoTexture("screen", "clip.mp4", true);
        assertTrue("it waits for the model", players.isEmpty());
        page.loadModel("product.xml");
        Host.frame(0);
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(clip), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(players.get(0).isLooping());
        // Later frames do not start the held request a second time.
        Host.frame(10);
        assertEquals("played once", 1, players.size());

        // updateSurface is private; reflection shows that the frame after onFrameAvailable
        // consumed the flag.
        Field updateSurface = VideoTexture.class.getDeclaredField("updateSurface");
        updateSurface.setAccessible(true);
        screen().videoTexture.onFrameAvailable(null);
        Host.frame(10);
        assertFalse("the frame latched the new picture", updateSurface.getBoolean(screen().videoTexture));

        // Pausing and resuming the activity pauses and restarts the player.
        app.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        app.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        page.playVideoTexture("screen", "clip.mp4", false);
        // A new request for the same material ends the previous player.
        assertEquals("a second video replaces the first", ShadowMediaPlayer.State.END, player.getState());
        // Unloading the model on the next frame ends the second player as well.
        LeptonRenderer.MODEL_TO_UNLOAD = true;
        Host.frame(10);
        assertEquals("released with the model", ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void videosThatCantPlayAreReportedAndStreamingServesInstart() throws Exception {
        Host.loadModel();
        UI.Bridge page = Host.page();
        playable(ContentManagerQS.APP_DIR + File.separator + "clip.mp4");
        // A file that is not on disk and two materials other than screen: none of these requests
        // creates a player, even after the held requests are retried.
        page.playVideoTexture("screen", "missing.mp4", false);
        page.playVideoTexture("body", "clip.mp4", false);
        page.playVideoTexture("nothing", "clip.mp4", false);
        VideoTexture.playPostponedVideoTextures();
        assertTrue(players.isEmpty());
        assertNull(screen().videoTexture);

        // Renaming the file to .part makes the local copy incomplete, so in INSTART_MODE the
        // player streams from the server URL instead.
        new File(ContentManagerQS.APP_DIR, "clip.mp4").renameTo(new File(ContentManagerQS.APP_DIR, "clip.mp4.part"));
        playable("http://content.example/6337028/clip.mp4");
        Lepton.INSTART_MODE = true;
        try {
            page.playVideoTexture("screen", "clip.mp4", false);
        } finally {
            // A static flag, cleared even if the call throws.
            Lepton.INSTART_MODE = false;
        }
        assertEquals(DataSource.toDataSource("http://content.example/6337028/clip.mp4"), shadowOf(players.get(0)).getDataSource());
        assertNotNull(screen().videoTexture);
        // Releases the players so later tests start without them.
        VideoTexture.releaseAll();
    }

    @Test
    public void thePageSpeaksOnceTheEngineIsReady() throws Exception {
        Host.launch();
        // The TTS object the UI constructor registered under "leptonTTS".
        LeptonTTS tts = (LeptonTTS) shadowOf(UI.thisUI.webView).getJavascriptInterface("leptonTTS");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Text given before the engine reports SUCCESS is dropped, and so is text given after
        // shutdown.
        tts.speak("too early");
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.speak("Welcome");
        assertEquals("Welcome", engine.getLastSpokenText());
        LeptonTTS.interrupt();
        assertTrue(engine.isStopped());
        LeptonTTS.shutdown();
        assertTrue(engine.isShutdown());
        engine.clearLastSpokenText();
        tts.speak("after the end");
        assertNull(engine.getLastSpokenText());
    }
}
