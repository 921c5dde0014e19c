/*
 * Drives the app's VR mode under Robolectric. The page's VR switch starts VR_Activity, and vrFrame
 * plays the headset by drawing one stereo frame and then running the main looper's queued work.
 * Setting the Controller's public fields and calling deliverUpdate plays the hand. The tests share
 * static state held in VR, VR_Activity, LeptonRenderer, Lepton and LeptonVRImage. Most steps are
 * checked through the scripts the app sends to the page, read with Host.sent, and through flags
 * the frame step leaves behind.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.brivorio.android.lepton.schneider.Schneider;
import com.google.vr.sdk.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** VR: the switch, the VR activity, the controller and its laser beam, with the GVR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VRTest {
    private Schneider app;

    /** The page asks for VR; the frame step starts VR_Activity, which Android then creates. */
    private ActivityController<VR_Activity> enterVR() throws Exception {
        app = Host.launch().get();
        UI.Bridge page = Host.page();
        // The beam starts 850 mm in front of the door's handle and, held level, points at it.
        page.setProp("laserbeam-xyz", "0,100,-1000");
        page.setProp("laserbeam-cylinder-count", "4");
        page.loadModel("product.xml");
        // Host.frame(0) runs one frame step without advancing the clock; the second call, after
        // activateVR, is the step that starts VR_Activity.
        Host.frame(0);
        page.activateVR(true, "vrindex.html");
        Host.frame(0);
        // getNextStartedActivity takes the intent the app started. Robolectric does not create
        // that activity itself, so the activity is built here from the same intent and taken
        // through create, start and resume by setup().
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VR_Activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VR_Activity.class, intent).setup();
    }

    /**
     * Advances Robolectric's clock first, so hold times and other time-based behaviour see the
     * delay, then draws one stereo frame and runs the main looper's queued tasks. drawFrame does
     * nothing unless the GvrView is resumed and has a renderer, so frames after a pause or
     * shutdown draw nothing.
     */
    private static void vrFrame(long millis) {
        SystemClock.sleep(millis);
        VR_Activity.vr.getGvrView().drawFrame();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The controller held level (its beam leaves the hand tilted down by 15 degrees). */
    private static Controller level() {
        Controller c = VR_Activity.controller;
        // The quaternion of a 15-degree turn about x, which lifts the beam's forward axis by 15
        // degrees. A quaternion holds half the angle, so w = cos 7.5° ≈ 0.991 and x = sin 7.5° ≈
        // 0.131, with y and z left at 0.
        c.orientation.w = (float) Math.cos(Math.toRadians(7.5));
        c.orientation.x = (float) Math.sin(Math.toRadians(7.5));
        // deliverUpdate bumps the timestamp and calls whatever listener the app registered.
        c.deliverUpdate();
        return c;
    }

    private static void click(Controller c) {
        // Press and release go out as two updates because the app acts on the release; the idle
        // then runs what the release posted to the main looper.
        c.clickButtonState = true;
        c.deliverUpdate();
        c.clickButtonState = false;
        c.deliverUpdate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float beamLength() {
        // In this column-major matrix, entries 8 to 10 are the image of the z axis, so their
        // length is the scale along z, which is read here as the beam's length.
        float[] m = VR_Controller.worldTransform;
        return (float) Math.sqrt(m[8] * m[8] + m[9] * m[9] + m[10] * m[10]);
    }

    @Test
    public void switchToVRAndBackFromThePage() throws Exception {
        ActivityController<VR_Activity> vr = enterVR();
        assertTrue(VR.ACTIVE);
        vrFrame(10);
        assertNotNull("VR frames load the same model", Lepton.MODEL);
        assertEquals("product.xml", LeptonRenderer.MODEL_LOADED);
        // A second request made while VR is already active must leave the loaded model in place.
        Host.page().activateVR(true, "vrindex.html");
        assertFalse("already in VR", LeptonRenderer.MODEL_TO_UNLOAD);

        Host.page().activateVR(false, "index.html");
        assertTrue(VR.REQUEST_VR_SWAP_BACK);
        // The next VR frame carries out the swap back: it finishes the activity and clears
        // VR.ACTIVE.
        vrFrame(10);
        assertTrue(vr.get().isFinishing());
        assertFalse(VR.ACTIVE);
        vrFrame(10); // the headset's frames go on until the pause
        vr.pause().stop().destroy();
        // After teardown the way back is checked: the next intent the app started names Lepton.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Lepton.class.getName(), back.getComponent().getClassName());
        // A frame of the page's GL view, not of the headset, reloads the model.
        Host.frame(10);
        assertNotNull("the GL view loads the model again", Lepton.MODEL);
    }

    @Test
    public void theDaydreamApiLaunchesTheVRActivity() throws Exception {
        // With this flag on, enterVR checks that the launch still leaves VR_Activity as the next
        // started activity. The flag is static, so it is set back afterwards.
        VR_Activity.USE_DAYDREAMAPI = true;
        enterVR().pause().stop().destroy();
        VR_Activity.USE_DAYDREAMAPI = false;
    }

    @Test
    public void theVRActivitysLife() throws Exception {
        // An image added before entering VR, so the test can check that entering clears the image
        // list.
        LeptonVRImage.addVRImage("old", "old.png", 0, 0, 0, 1, 1);
        // Takes the page calls sent so far, so the checks below see only newer ones.
        Host.sent();
        ActivityController<VR_Activity> vr = enterVR();
        VR_Activity activity = vr.get();
        // The activity shows the GvrView itself and asks for storage permission when it starts.
        assertSame(VR_Activity.vr.getGvrView(), shadowOf(activity).getContentView());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(LeptonVRImage.images.isEmpty());
        assertTrue(Host.sent("lepton.fireEvent(\"vrDisplayOn(true,Daydream)\")"));
        assertTrue(shadowOf(UI.thisUI.webView).getJavascriptInterface("leptonTTS") instanceof LeptonTTS);

        // With this flag set, the first resume after a pause leaves MODEL_TO_LOAD null, and only
        // the second one queues product.xml.
        VR_Activity.LOAD_ON_SECOND_RESUME = true;
        vrFrame(10);
        vr.pause().resume();
        assertNull(LeptonRenderer.MODEL_TO_LOAD);
        vr.pause().resume();
        assertEquals("product.xml", LeptonRenderer.MODEL_TO_LOAD);

        // While the app waits for connectivity, pausing VR finishes the activity and kills the
        // process. Robolectric only records the kill, and the record is cleared so that later
        // checks start empty.
        LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = true;
        vr.pause();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        vr.stop().destroy();
        assertFalse(VR.ACTIVE);
        assertTrue(VR.FINISHED);
        assertNull(Lepton.MODEL);
    }

    @Test
    public void launchedStraightIntoVRRunsTheAppInVROnlyMode() throws Exception {
        Host.launch();
        // Clearing the page's activity and UI makes VR_Activity start, with no intent, as if the
        // app had been launched straight into it.
        Lepton.activity = null;
        UI.thisUI = null;
        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class).setup();
        assertFalse(VR_Activity.VR_ONLY_MODE);
        // VR-only mode is set by work that runs on the main looper a second later, hence the clock
        // advance and the idle.
        SystemClock.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Schneider.class, ManifestParser.mainClass);
        assertTrue(VR_Activity.VR_ONLY_MODE && VR.ACTIVE);
        assertNull("no window of its own", Lepton.activity);
        assertTrue(shadowOf(UI.thisUI.webView).getLastLoadedUrl().endsWith("/vrindex.html"));
        // The first URL need not be a file: one; once the content has arrived, loading again must
        // give a file: URL.
        Host.awaitContent();
        UI.thisUI.load("vrindex.html");
        assertTrue(shadowOf(UI.thisUI.webView).getLastLoadedUrl().startsWith("file:"));

        Host.page().loadModel("product.xml");
        vrFrame(10);
        assertNotNull(Lepton.MODEL);
        // One eye's viewport is 960 pixels wide: the two eyes sit side by side at x = 0 and x =
        // 960.
        assertEquals("the eye's viewport", 960, LeptonRenderer.framebufferWidth);
        VR_Activity.activate(false, "index.html");
        assertTrue("no switch in VR-only mode", VR.ACTIVE);
        VR.shutdown();
        // After shutdown a model is queued again, so a frame that still ran would load it; the
        // null model afterwards shows that none did.
        Lepton.MODEL = null;
        LeptonRenderer.MODEL_TO_LOAD = "product.xml";
        vrFrame(10);
        assertNull("no frames after shutdown", Lepton.MODEL);
        vr.pause().stop().destroy();
    }

    @Test
    public void controllerUpdatesClicksAndHome() throws Exception {
        ActivityController<VR_Activity> vr = enterVR();
        vrFrame(10);
        Host.sent();
        Controller c = level();
        // The gamepad state reaches the page only after the main looper runs the work the update
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.sent("leptonGamepad( {"));

        // Two frames bring the beam onto the handle before the click, as the hotspot test also
        // shows.
        vrFrame(10);
        vrFrame(10);
        c.clickButtonState = true;
        c.deliverUpdate();
        assertFalse("a click fires on release", Host.sent("vrHotspotActivated"));
        c.clickButtonState = false;
        c.deliverUpdate();
        assertTrue(Host.sent("lepton.fireEvent(\"vrHotspotActivated(handle)\")"));

        // Home held down for 200 ms of clock counts as a short press, which finishes the activity
        // and kills the process.
        c.homeButtonState = true;
        c.deliverUpdate();
        SystemClock.sleep(200);
        c.homeButtonState = false;
        c.deliverUpdate();
        assertTrue("a short press of home terminates", vr.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void theLaserBeamPicksHotspotsThenSensors() throws Exception {
        enterVR();
        vrFrame(10);
        Controller c = level();
        vrFrame(10);
        vrFrame(10);
        // After two level frames the beam rests on the handle, 850 mm away, as set up in enterVR.
        LeptonHotspot handle = Lepton.MODEL.hotspots.get("handle");
        assertTrue(handle.blinkingFast);
        assertEquals("the beam ends at the hotspot", 850, beamLength(), 0.5);
        Field vertCount = VR_Controller.class.getDeclaredField("vertCount");
        vertCount.setAccessible(true);
        // 4 cylinders of 8 × 6 = 48 vertices each give 192. vertCount is private and static, hence
        // the reflection.
        assertEquals("the mesh has the page's 4 cylinders", 4 * 8 * 6, vertCount.getInt(null));

        // Centred at x = -100 and 400 wide, the image spans -300 to 100. A beam at x = 0 therefore
        // meets it at u = 300 / 400 = 0.75, which lies in exit's half, since the two sensors split
        // u at 0.5.
        Host.page().addVRImage("menu", "menu.png", -100, 100, -100, 400, 200);
        Host.page().addVRSensor("menu", "open", 0, 0, 0.5F, 1);
        Host.page().addVRSensor("menu", "exit", 0.5F, 0, 1, 1);
        Host.page().setSequenceP("open", "10"); // the door, and its handle, move out of the beam
        vrFrame(100);
        assertFalse(handle.blinkingFast);
        // The handle has just left the beam, yet a click still activates it because the hotspot is
        // kept for 0.5 s.
        click(c);
        assertTrue("held for 0.5 s", Host.sent("vrHotspotActivated(handle)"));

        // Half a second later that hold has run out, and the beam falls to the image behind, 950
        // away.
        vrFrame(500);
        vrFrame(10);
        List<String> sent = Host.sent();
        assertTrue(sent.toString(), sent.get(0).contains("sensorOver(menu,exit,0.75,0.5,true)"));
        assertEquals("the beam ends at the image", 950, beamLength(), 0.5);
        click(c);
        assertTrue(Host.sent("sensorActivated(menu,exit,0.75,0.5)"));

        // Recentred at x = 100, the image spans -100 to 300, giving u = 100 / 400 = 0.25. Exit
        // therefore reports the beam leaving, and then open reports it arriving.
        LeptonVRImage.images.get("menu").x = 100;
        vrFrame(10);
        sent = Host.sent();
        assertTrue(sent.get(0).contains("sensorOver(menu,exit,0.25,0.5,false)"));
        assertTrue(sent.get(1).contains("sensorOver(menu,open,0.25,0.5,true)"));

        // With the door back in place, the handle is picked again even though the image is still
        // in the beam.
        Host.page().setSequenceP("open", "0");
        vrFrame(10);
        vrFrame(10);
        assertTrue("a hotspot comes before the sensors", handle.blinkingFast);
        Host.page().deleteAllVRImages();
        vrFrame(10);
        assertTrue(LeptonVRImage.images.isEmpty());
    }
}
