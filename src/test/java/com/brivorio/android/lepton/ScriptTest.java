/*
 * Tests the script and sequence engine with product.xml and small inline models. The page's bridge
 * calls play, pause, interrupt, jump and add scripts and sequences, and Host.frame moves the clock
 * so the renderer interpolates waypoints and views. The numbers show that the first frame after
 * playScript starts a script's time, so only later frames count. Toward the side view, the camera
 * turns 90 degrees per second. Tests that switch LeptonScript.MULTI_SCRIPT or a prop on switch it
 * back off before ending, because both are static.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Scripts and sequences, as the page drives them through the bridge and the frames run them. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
    private static LeptonObject object(String id) {
        return Lepton.MODEL.objects.get(id);
    }

    /** The page plays the init script, which sets the door closed and the camera to the front. */
    private static UI.Bridge afterInit() throws Exception {
        UI.Bridge page = Host.loadModel();
        // Snap is on, and the two 50 ms frames let init finish before the test starts.
        assertTrue(page.playScript("init", true, false));
        Host.frames(2, 50);
        return page;
    }

    @Test
    public void loadModelParsesTheModelOnTheNextFrame() throws Exception {
        Host.launch();
        Host.page().loadModel("product.xml");
        // loadModel only records the name; the model stays null until the next frame parses it.
        assertNull(Lepton.MODEL);
        Host.frame(0);
        LeptonModel model = Lepton.MODEL;
        assertEquals("product.xml", LeptonRenderer.MODEL_LOADED);
        assertEquals(2, model.views.size());
        assertEquals(-0.0F, model.objects.get("door").z, 0);
        assertEquals(90, model.views.get("side").theta, 0);
        assertNotNull(model.materialsByName.get("screen").texture);
        assertEquals(3, model.sequences.get("open").numWPs);
        // "g" is the failure message; the value is the green filter of the third waypoint.
        assertEquals("g", 0.5F, model.sequences.get("open").wp[2].filterMaterial.g, 0);
        assertEquals(1, model.scripts.get("openDoor").numBefores);
        assertEquals("closed", model.scripts.get("openDoor").pre.get("open"));
        assertEquals("open", model.scripts.get("openDoor").assign.get("doorState"));
        assertTrue(model.scripts.get("init").isInitScript);
        assertEquals("handle", model.hotspots.get("handle").hotspotID);
    }

    @Test
    public void scriptsAndSequencesFromThePageReplaceOnesOfTheSameId() throws Exception {
        UI.Bridge page = Host.loadModel();
        // Empties the log, so the two redefinition errors are at indices 0 and 1.
        Host.sent();
        page.addScript("{\"id\":\"wave\",\"assign\":[{\"variable\":\"waved\",\"value\":\"yes\"}],"
                + "\"at\":[{\"t\":0,\"sequence\":\"lift\",\"wp\":0,\"next\":1},{\"t\":1,\"sequence\":\"lift\",\"wp\":1}]}");
        page.addSequence("{\"id\":\"lift\",\"object\":\"drawer\",\"waypoint\":[{\"id\":\"down\",\"wp\":0,\"y\":0},{\"id\":\"up\",\"wp\":1,\"y\":50}]}");
        // A first definition reports nothing.
        assertFalse(Host.sent("redefined"));
        page.addSequence("{\"id\":\"lift\",\"object\":\"drawer\",\"waypoint\":[{\"id\":\"down\",\"wp\":0,\"y\":0},{\"id\":\"up\",\"wp\":1,\"y\":80}]}");
        page.addScript("{\"id\":\"wave\",\"assign\":[{\"variable\":\"waved\",\"value\":\"twice\"}],"
                + "\"at\":[{\"t\":0,\"sequence\":\"lift\",\"wp\":0,\"next\":1},{\"t\":1,\"sequence\":\"lift\",\"wp\":1}]}");
        List<String> sent = Host.sent();
        // Redefinitions are reported through console.error on the page, in the order they were
        // made, and the new definitions replace the old ones.
        assertTrue(sent.get(0).startsWith("console.error(\"addSequence: sequence lift redefined"));
        assertTrue(sent.get(1).startsWith("console.error(\"addScript: script wave redefined"));

        assertTrue(page.playScript("wave", false, false));
        // 500 ms into the script, lift is half way between y 0 and the redefined 80, giving 40;
        // the first definition would have given 25. After the end, y is 80 and waved is "twice".
        Host.frames(2, 500);
        assertEquals(40, object("drawer").y, 0.01);
        Host.frames(2, 500);
        assertEquals(80, object("drawer").y, 0);
        assertEquals("twice", UI.GLOBAL_VAR.get("waved"));
    }

    @Test
    public void playScriptRunsBeforesThenAtsAndAssignsAtTheEnd() throws Exception {
        UI.Bridge page = afterInit();
        assertEquals("closed", UI.GLOBAL_VAR.get("open"));
        Host.sent();
        assertTrue(page.playScript("openDoor", false, false));
        Host.frames(2, 500); // the before "toSide" turns the camera from the front to the side
        assertEquals(0, object("door").x, 0);
        // 500 ms at 90 degrees per second gives 45, half way from front to side, while the door
        // has not moved yet.
        assertEquals(45, LeptonView.CAMERA.theta, 1);
        Host.frame(600); // toSide ends, openDoor starts
        Host.frame(1000); // half way through openDoor's at 0: the door is ajar
        // At 1 s into openDoor the door reaches the middle waypoint, x 100. That waypoint's name
        // "ajar" and position 5 are published as open and open_p.
        assertEquals(100, object("door").x, 0);
        assertEquals("ajar", UI.GLOBAL_VAR.get("open"));
        assertEquals("5", UI.GLOBAL_VAR.get("open_p"));
        // Assignments wait for the end of the script.
        assertNull(UI.GLOBAL_VAR.get("doorState"));
        Host.frames(2, 600);
        assertEquals(300, object("door").x, 0);
        // The last waypoint, x 300, is reached, and the camera is back at theta 0.
        assertEquals("opened", UI.GLOBAL_VAR.get("open"));
        assertEquals("open", UI.GLOBAL_VAR.get("doorState"));
        assertEquals(0, LeptonView.CAMERA.theta, 0.01);
        // Nothing is left running.
        assertNull(Lepton.RUNNING);
        String sent = String.join("\n", Host.sent());
        // The end sends the assignment, the scripts that now pass their preconditions, the scene
        // change with the new variable, and sceneStable(true).
        assertTrue(sent.contains("lepton.setGlobalVar(\"doorState\",\"open\")"));
        assertTrue(sent.contains("lepton.passPreconditions(["));
        assertTrue(sent.contains("\"doorState\":\"open\""));
        assertTrue(sent.contains("lepton.sceneStable(true)"));
        // openDoor needs open to be "closed", and open now reads "opened".
        assertFalse("the pre no longer holds", page.playScript("openDoor", false, false));
    }

    @Test
    public void loopingTracingMultiScriptAndTransitionFromTheCurrentView() throws Exception {
        UI.Bridge page = afterInit();
        // With this prop on, frames send the running script's id and time to the page.
        page.setProp("get-current-script-time", "true");
        assertTrue(page.playScript("toSide", false, true));
        Host.frames(4, 400);
        // After 1.2 s the one-second toSide has ended and been replayed, so it is still the
        // running script.
        assertSame("replayed after its end", Lepton.MODEL.scripts.get("toSide"), Lepton.RUNNING);
        assertTrue(Host.sent("lepton.currentScriptID='toSide'; lepton.currentScriptTime=0.4"));
        page.interruptScript("toSide");
        page.setProp("get-current-script-time", "false");

        LeptonScript.MULTI_SCRIPT = true;
        assertTrue(page.playScript("toSide", false, false));
        assertTrue(page.playScript("openDoor", false, false));
        assertEquals(2, LeptonScript.runningCount());
        // The string "undefined" stops every running script, so the count drops from 2 to 0.
        page.interruptScript("undefined");
        assertEquals(0, LeptonScript.runningCount());
        LeptonScript.MULTI_SCRIPT = false;

        page.jumpToTime("toSide", "undefined", "true", "false"); // the camera is at the side
        // The view transition starts from where the camera is, side at 90, not from the script's
        // first view, so theta stays 90.
        page.setProp("view-transition-from-current", "true");
        assertTrue(page.playScript("toSide", false, false));
        Host.frames(2, 500);
        assertEquals("starts from the camera, not the front", 90, LeptonView.CAMERA.theta, 0.01);
        page.setProp("view-transition-from-current", "false");
    }

    @Test
    public void pauseHoldsTheScriptAndOnlyItsOwnSourceContinues() throws Exception {
        UI.Bridge page = afterInit();
        page.playScript("toSide", false, false);
        // 250 ms counted since the start gives 22.5 degrees.
        Host.frames(2, 250);
        page.pauseScript(false);
        Host.frames(2, 5000);
        // Ten seconds of paused frames leave theta unchanged.
        assertEquals(22.5, LeptonView.CAMERA.theta, 0.5);
        // A resume marked as coming from the mouse does not end a pause made with byMouse false.
        page.continueScript(true);
        Host.frame(250);
        assertEquals("a mouse event does not resume", 22.5, LeptonView.CAMERA.theta, 0.5);
        page.continueScript(false);
        Host.frame(250);
        // Only 250 more ms count after the resume, giving 45, so the paused seconds are skipped.
        assertEquals("the paused time does not count", 45, LeptonView.CAMERA.theta, 0.5);
    }

    @Test
    public void interruptStopsScriptsWithoutTheirAssignments() throws Exception {
        UI.Bridge page = afterInit();
        page.playScript("openDoor", false, false);
        Host.frame(100);
        // While openDoor runs, single-script mode refuses a second script.
        assertFalse("single-script mode plays one at a time", page.playScript("toSide", false, false));
        page.interruptScript("openDoor");
        assertNull(Lepton.RUNNING);
        Host.frames(3, 1000);
        // Three seconds later doorState is still unset: an interrupted script never applies its
        // assignments.
        assertNull(UI.GLOBAL_VAR.get("doorState"));

        LeptonScript.MULTI_SCRIPT = true;
        page.playScript("toSide", false, false);
        page.playScript("init", false, false);
        // Starting init stops toSide, and init itself ends within two 100 ms frames.
        assertEquals("init interrupts the others", 1, LeptonScript.runningCount());
        Host.frames(2, 100);
        assertEquals(0, LeptonScript.runningCount());
        LeptonScript.MULTI_SCRIPT = false;
    }

    @Test
    public void jumpToTimeAndPlayInstantlySetTheStateAtThatTime() throws Exception {
        UI.Bridge page = afterInit();
        // Arguments are strings, as the page sends them: time "1", snap "true", continue "true".
        // At 1 s into openDoor the door is at x 100.
        page.jumpToTime("openDoor", "1", "true", "true");
        assertEquals(100, object("door").x, 0);
        assertEquals("the before is at its end, the view half way back", 45, LeptonView.CAMERA.theta, 1);
        // With snap on, the shown view equals the camera at once.
        assertEquals(LeptonView.CAMERA.theta, LeptonView.SHOWN.theta, 0);
        // With continue on, the script plays on from t = 1: 1.2 s later the door is at 300 and the
        // assignment has been applied.
        Host.frames(2, 600);
        assertEquals(300, object("door").x, 0);
        assertEquals("open", UI.GLOBAL_VAR.get("doorState"));

        page.setSequenceID("open", "closed");
        // The sequence is first sent back to its "closed" waypoint. playInstantly then sets the
        // final state with no frames: x 300 and the shown view at theta 0.
        page.playInstantly("openDoor");
        assertEquals(300, object("door").x, 0);
        assertEquals(0, LeptonView.SHOWN.theta, 0.01);
    }

    @Test
    public void setSequencePMovesEveryTrackAndPublishesThePosition() throws Exception {
        UI.Bridge page = afterInit();
        // A comma-separated list moves both sequences. Door x at p 7.5 lies between 100 at p 5 and
        // 300 at p 10: 100 + 200 × 0.5 = 200.
        page.setSequenceP("open,slide", "7.5");
        assertEquals(200, object("door").x, 0);
        assertEquals(0.75F, Lepton.MODEL.materialsByName.get("screen").filter[1], 0);
        assertEquals(-22.5F, object("drawer").z, 0.001);
        assertEquals("second track", 2.25F, object("door").phi, 0.001);
        assertEquals("7.5", UI.GLOBAL_VAR.get("open_p"));
        // Between waypoints the name variable is empty, while _p holds the position as given.
        assertEquals("", UI.GLOBAL_VAR.get("open"));
        page.setSequenceP("slide", "100");
        assertEquals("100", UI.GLOBAL_VAR.get("slide_p"));
        // At p 100 on slide, the name of the waypoint reached, "out", is published.
        assertEquals("out", UI.GLOBAL_VAR.get("slide"));
        page.setSequenceP("open", "50");
        // A position past the last waypoint holds its values.
        assertEquals("held at the last waypoint", 300, object("door").x, 0);
    }

    @Test
    public void setSequenceIDGoesToTheNamedWaypoint() throws Exception {
        UI.Bridge page = afterInit();
        // Goes to the waypoint named "opened" and publishes both its name and its position, 10.
        page.setSequenceID("open", "opened");
        assertEquals(300, object("door").x, 0);
        assertEquals(0.5F, Lepton.MODEL.materialsByName.get("screen").filter[1], 0);
        assertEquals("opened", UI.GLOBAL_VAR.get("open"));
        assertEquals("10", UI.GLOBAL_VAR.get("open_p"));
    }

    @Test
    public void initScriptThetaIsThatOfItsLastView() throws Exception {
        UI.Bridge page = Host.loadModel();
        // For product.xml's init this is 0. A new init whose last view is side gives 90, and the
        // final at without a view does not count.
        assertEquals(0, LeptonScript.getInitScriptTheta(), 0);
        page.addScript("{\"id\":\"init\",\"at\":[{\"t\":0,\"view\":\"front\"},{\"t\":1,\"view\":\"side\"},{\"t\":2}]}");
        assertEquals(90, LeptonScript.getInitScriptTheta(), 0);
    }

    @Test
    public void longSequencesFindTheirWaypointsByBinarySearch() throws Exception {
        UI.Bridge page = Host.loadModel();
        StringBuilder json = new StringBuilder("{\"id\":\"long\",\"object\":\"door\",\"waypoint\":[");
        // 40 waypoints at wp 0, 10, …, 390, each with x = i².
        for (int i = 0; i < 40; i++) json.append(i == 0 ? "" : ",").append("{\"wp\":" + i * 10 + ",\"x\":" + i * i + "}");
        page.addSequence(json + "]}");
        page.setSequenceP("long", "155");
        // 155 lies between wp 150 (x 225) and wp 160 (x 256): 225 + 0.5 × 31 = 240.5. 150 hits a
        // waypoint exactly, and 1000 is past the end, so x is held at 39² = 1521.
        assertEquals(240.5F, object("door").x, 0.001);
        page.setSequenceP("long", "150");
        assertEquals(225, object("door").x, 0);
        page.setSequenceP("long", "1000");
        assertEquals(1521, object("door").x, 0);
    }

    @Test
    public void sequencesShortOfTheirLengthOrTracksAndPreOrAssignWithoutValuesStillRun() throws Exception {
        Host.launch();
        // The model declares length 32 and two tracks but defines only two waypoints and one
        // track; the reset script's assign and lift's first waypoint carry no value.
        Files.writeString(new File(ContentManagerQS.APP_DIR, "arm.xml").toPath(), "<model><object id='arm'/><object id='hand'/>"
                + "<sequence id='lift' object='arm' length='32' num-tracks='2'>"
                + "<waypoint id='down' wp='0' mask='1'/><waypoint id='up' wp='10' mask='1' y='100'/></sequence>"
                + "<script id='reset'><assign variable='lifted'/><at t='0' sequence='lift' wp='0'/></script></model>");
        UI.Bridge page = Host.page();
        page.loadModel("arm.xml");
        Host.frame(0);
        page.setSequenceP("lift", "5");
        // Half way from wp 0 (y 0) to wp 10 (y 100) gives 50.
        assertEquals(50, object("arm").y, 0);
        page.setSequenceID("lift", "up");
        assertEquals(100, object("arm").y, 0);
        page.playInstantly("reset");
        assertEquals(0, object("arm").y, 0);
        // An assignment without a value stores the empty string.
        assertEquals("", UI.GLOBAL_VAR.get("lifted"));
        page.addSequence("{\"id\":\"lift_Track_1\",\"object\":\"hand\",\"waypoint\":[{\"wp\":0,\"x\":0},{\"wp\":10,\"x\":20}]}");
        page.setSequenceP("lift", "5");
        // A sequence named lift_Track_1, added later, becomes lift's second track: hand x is half
        // of 20.
        assertEquals("the track defined later follows", 10, object("hand").x, 0);

        page.addScript("{\"id\":\"raise\",\"pre\":[{\"variable\":\"lifted\"}],\"at\":[{\"t\":0,\"sequence\":\"lift\",\"wp\":10}]}");
        // A pre without a value matches the empty string that reset stored.
        assertTrue(page.playScript("raise", false, false));
    }

    @Test
    public void interpolateByMinAngleTakesTheShorterArc() {
        LeptonView.EulerAngles out = new LeptonView.EulerAngles();
        // Going from 170 to -170 by the shorter arc crosses 180 rather than 0, so half way is
        // ±180, hence the abs.
        LeptonView.interpolateByMinAngle(out, 170, 0, 0, -170, 0, 0, 0.5F);
        assertEquals(180, Math.abs(out.th), 0.01);
        // Equal endpoints come back unchanged at any fraction.
        LeptonView.interpolateByMinAngle(out, 10, 20, 30, 10, 20, 30, 0.3F);
        assertEquals(10, out.th, 0.01);
        assertEquals(20, out.ph, 0.01);
        assertEquals(30, out.ps, 0.01);
    }

    @Test
    public void colladaSequencesDriveTheObjectsTransforms() throws Exception {
        Host.launch();
        Files.writeString(new File(ContentManagerQS.APP_DIR, "lid.xml").toPath(), "<model collada='true'><object id='lid'>"
                + "<scale sid='scale'>1 1 1</scale><rotate sid='rotateX'>1 0 0 0</rotate></object>"
                + "<sequence id='grow' object='lid' length='2'>"
                + "<waypoint wp='0' mask='128' target='scale' valueID=' ' value='1 1 1'/>"
                + "<waypoint wp='1' mask='128' target='scale' valueID=' ' value='2 3 4'/></sequence>"
                + "<sequence id='tilt' object='lid' length='2'>"
                + "<waypoint wp='0' mask='128' target='rotateX' valueID='ANGLE' value='0'/>"
                + "<waypoint wp='1' mask='128' target='rotateX' valueID='ANGLE' value='90'/></sequence></model>");
        Host.page().loadModel("lid.xml");
        Host.frame(0);
        // The sequences drive the transforms named by their target sid. At p 0.5, scale goes from
        // (1, 1, 1) half way to (2, 3, 4), giving (1.5, 2, 2.5). The rotateX angle, vector[3],
        // goes from 0 half way to 90, giving 45.
        Host.page().setSequenceP("grow,tilt", "0.5");
        LeptonObject lid = object("lid");
        assertEquals(1.5F, lid.transforms.get(0).vector[0], 0);
        assertEquals(2.0F, lid.transforms.get(0).vector[1], 0);
        assertEquals(2.5F, lid.transforms.get(0).vector[2], 0);
        assertEquals(45, lid.transforms.get(1).vector[3], 0);
        // Changing a transform marks the object dirty.
        assertTrue(lid.dirty);
    }
}
