/*
 * Draws a translucent laser beam from the controller as nested open cylinders and uses it to point
 * at hotspots and image sensors, turning hover and click release into UI events.
 * getLaserBeamProperties reads colour, position, thickness and cylinder count, and init builds a
 * unit-length mesh. render uploads that mesh to a GL buffer and stretches it to the current beam
 * length. update runs each frame: it handles the home button, fires activation events on click
 * release using the target picked in the last render pass 0, and sends the controller state to the
 * UI script. Render pass 0 picks its target with the ray stored on the previous frame's pass 0,
 * then recomputes that ray for the next frame.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import java.nio.FloatBuffer;

public class VR_Controller {
    private static String TAG = "Lepton";
    /**
     * Segments around each cylinder; every segment becomes a quad of two triangles.
     */
    private static int SEGMENTS_AROUND = 8;
    /**
     * Starts at 2 while the property default is 4, so the first getLaserBeamProperties call with
     * defaults flags a change and render rebuilds the mesh with four cylinders.
     */
    private static int CYLINDER_COUNT = 2;

    /**
     * Latest controller orientation, cached by update; render draws nothing while it is null.
     */
    private static Orientation oriQuaternion;
    /**
     * GL buffer name for the beam mesh; -1 means no buffer exists and render must create and
     * upload one.
     */
    private static int[] vboID = {-1};

    /**
     * Scratch ring holding one cylinder's vertices at a time, 8 floats each, overwritten per
     * cylinder after its vertices are copied into mesh.
     */
    private static float[] vert;
    /**
     * Interleaved triangle list: per vertex 3 floats for attribute 0, 2 for attribute 1 and 3 for
     * attribute 2, matching the pointers set in render.
     */
    private static float[] mesh;
    /**
     * Vertices written into mesh; also acts as the built flag, since init only rebuilds while it
     * is 0.
     */
    private static int vertCount = 0;


    private static float BEAM_R = 0f;
    private static float BEAM_G = 0.5f;
    private static float BEAM_B = 1.0f;
    private static float BEAM_A = 0.5f;
    private static float ACTIVE_BEAM_R = 0.0f;
    private static float ACTIVE_BEAM_G = 1.0f;
    private static float ACTIVE_BEAM_B = 0.0f;
    private static float BEAM_THICK = 3.0f;
    private static float BEAM_LENGTH = 100000.0f;
    /**
     * Z scale of the beam, set only in stereo pass 0 and reused by the other passes of the frame.
     */
    private static float beamLength;
    /**
     * Length held from the current hotspot or sensor; 0 means none, which falls back to
     * BEAM_LENGTH.
     */
    private static float beamLengthToSensor;
    private static float BEAM_POS_X = 150.0f;
    private static float BEAM_POS_Y = -450.0f;
    /**
     * Stored negated from the laserbeam-xyz property, so a positive configured z becomes a
     * negative offset.
     */
    public static float BEAM_POS_Z = -150.0f;
    private static float HAND_LENGTH = 50.0f;

    public static boolean BEAM_VISIBLE = true;                                     // Laser Beam Visibility
    private static boolean propertiesAreSet = false;
    private static boolean cylinderCountChanged = false;

    /**
     * After render, holds the beam transform premultiplied by EYE_TRANSFORM_MATRIX; overwritten on
     * every call.
     */
    public static float[] worldTransform = new float[16];
    private static float[] rotationTransform = new float[16];
    private static float[] tempMatrix = new float[16];
    /**
     * Scratch vectors; distanceToHotspot puts the transformed hotspot point in tempVec0 and the
     * offset in tempVec1.
     */
    public static float[] tempVec0 = new float[4];
    public static float[] tempVec1 = new float[4];
    public static float[] tempVec2 = new float[4];
    private static float[] projectionModelViewMatrix = new float[16];

    /**
     * Beam start (mesh origin after the hand offset), written on stereo pass 0.
     */
    private static float[] controllerPos = new float[3];
    /**
     * Beam tip: the mesh point (0,0,-1) after scaling by beamLength, so it is a position, not a
     * unit direction.
     */
    private static float[] directionPos = new float[3];

    private static float imageU;
    private static float imageV;


    /**
     * Sensor currently hit by the beam; only searched while no hotspot is selected.
     */
    private static LeptonVRImage.Sensor pointsToSensor = null;
    /**
     * Sensor from the previous check, compared with pointsToSensor so sensorOver events fire only
     * on a change.
     */
    private static LeptonVRImage.Sensor lastPointsToSensor = null;

    /**
     * Click state from the previous update, used to detect the release edge.
     */
    private static boolean clickButtonState = false;

    /**
     * Selected hotspot; kept for 0.5 s after the beam stops hitting it, and checked before any
     * sensor on click.
     */
    private static LeptonHotspot pointsToHotspot = null;
    /**
     * Time of the last pass-0 frame that hit a hotspot.
     */
    private static double startPointingTime = 0.0;

    private static float[] angles = new float[3];


    /**
     * Colours are six-digit hex, and each byte maps to 0..1, so the default 0077ff gives R 0, G
     * 119/255 ≈ 0.467 and B 1. A malformed value makes Integer.parseInt or Float.parseFloat throw.
     */
    public static void getLaserBeamProperties() {
        String color = UI.getStringProp("laserbeam-color", "0077ff");
        int c = Integer.parseInt(color,16);
        BEAM_R = ((c >> 16 ) & 255)/255.0f;
        BEAM_G = ((c >> 8 ) & 255)/255.0f;
        BEAM_B = ((c >> 0 ) & 255)/255.0f;
        c = Integer.parseInt(UI.getStringProp("laserbeam-color-active", "00ff00"),16);
        ACTIVE_BEAM_R = ((c >> 16 ) & 255)/255.0f;
        ACTIVE_BEAM_G = ((c >> 8 ) & 255)/255.0f;
        ACTIVE_BEAM_B = ((c >> 0 ) & 255)/255.0f;
        // Needs three comma-separated numbers; fewer makes the index access throw
        // ArrayIndexOutOfBoundsException.
        String[] coord = UI.getStringProp("laserbeam-xyz", "0,-450, 0").split(",");
        BEAM_POS_X = Float.parseFloat(coord[0]);
        BEAM_POS_Y = Float.parseFloat(coord[1]);
        BEAM_POS_Z = -Float.parseFloat(coord[2]);
        BEAM_A = UI.getFloatProp("laserbeam-alpha", 0.25f);
        BEAM_THICK = UI.getFloatProp("laserbeam-thickness-mm", 3.0f);
        HAND_LENGTH = UI.getFloatProp("laserbeam-hand-mm", 150.0f);
        int cc = UI.getIntProp("laserbeam-cylinder-count", 4);
        // Only a real change sets the flag, so render rebuilds the mesh and buffer once rather
        // than each time properties are reread.
        if (cc!=CYLINDER_COUNT) {
            CYLINDER_COUNT = cc;
            cylinderCountChanged = true;
        }
        BEAM_VISIBLE = UI.getBooleanProp("laserbeam-visible", true);
        // Stops render from rereading the properties every frame.
        propertiesAreSet = true;
    }

    /**
     * Builds CYLINDER_COUNT nested open tubes of radius 0.5/CYLINDER_COUNT·k and unit length along
     * -Z, so the outermost tube has diameter 1 and render's scale sets width and length. With 4
     * cylinders the radii are 0.125, 0.25, 0.375 and 0.5, and the mesh holds 4·8·6 = 192 vertices.
     * Resets vboID to -1 so render uploads again; it does not delete an existing buffer, which
     * render does through releaseBuffer first.
     */
    public static void init() {

        if (vertCount==0) {
            vert = new float[CYLINDER_COUNT * SEGMENTS_AROUND * 8];
            mesh = new float[CYLINDER_COUNT * SEGMENTS_AROUND * 2 * 3 * 8];
            //A cylinder
            for (int cyl = 1; cyl <= CYLINDER_COUNT; cyl++) {
                float R = 0.5f / CYLINDER_COUNT * cyl;
                int j;
                for (j = 0; j < SEGMENTS_AROUND; j++) {
                    // The angle step is 2π/8 = 45°; x uses sin and y uses cos, so segment 0 sits
                    // at (0, R).
                    float angle = (float) (2.0 * Math.PI / SEGMENTS_AROUND * j);
                    vert[j * 8 + 0] = (float) Math.sin(angle) * R;
                    vert[j * 8 + 1] = (float) Math.cos(angle) * R;
                    // Only the last float of attribute 2 is set to 1; the other non-position
                    // floats stay 0 from the freshly allocated array.
                    vert[j * 8 + 7] = 1;
                }
                // Each segment is a quad between ring positions j and j+1 at z 0 and -1, split
                // into two triangles; for the last segment j+1 wraps to 0 in copyVertex.
                for (j = 0; j < SEGMENTS_AROUND; j++) {
                    copyVertex(mesh, j, 0.0f);
                    copyVertex(mesh, j, -1.0f);
                    copyVertex(mesh, j + 1, -1.0f);

                    copyVertex(mesh, j, 0.0f);
                    copyVertex(mesh, j + 1, -1.0f);
                    copyVertex(mesh, j + 1, 0.0f);
                }
            }
        }
        vboID[0] = -1;
    }

    /**
     * Appends ring vertex j mod SEGMENTS_AROUND to mesh at slot vertCount, replaces its z, then
     * advances vertCount; e.g. j = 8 copies vertex 0 and closes the tube.
     */
    private static void copyVertex(float[] mesh, int j, float z) {
        int offset = vertCount*8;
        System.arraycopy(vert, (j % SEGMENTS_AROUND)*8, mesh, offset, 8);
        mesh[offset + 2] = z;
        vertCount++;
    }

    public static void headsetRecentered() {

    }

    /**
     * Deletes the beam buffer if one exists and marks it absent, so the next render recreates it.
     */
    public static void releaseBuffer() {
        if (vboID[0]!=-1)
            GLES20.glDeleteBuffers(1, vboID, 0);
        vboID[0] = -1;
    }

    /**
     * Runs once per frame; click events use the targets picked in the last render pass 0.
     */
    public static void update() {
        LeptonRenderer.VR_FPS++;
        oriQuaternion = VR_Activity.controller.orientation;

        // a short press of the home button terminates the activity
        if (!VR_Activity.VR_ONLY_MODE) {
            // A release within 0.5 s of the press terminates the activity; a longer hold only
            // resets the timer.
            if (VR_Activity.controller.homeButtonState&&(homeButtonPressed==0)) {
                homeButtonPressed = Lepton.getTime();
            } else if (!VR_Activity.controller.homeButtonState) {
                if (Lepton.getTime()-homeButtonPressed < 0.5) VR_Activity.activity.terminate();
                homeButtonPressed=0;
            }
        }

        // Fires on the release edge, when the button was down last update and is up now. A hotspot
        // takes priority over a sensor, and nothing fires while the beam is hidden.
        if (BEAM_VISIBLE&&(!VR_Activity.controller.clickButtonState)&&clickButtonState) {
            Log.d(TAG," pointsToSensor="+pointsToSensor+" pointsToHotspot="+pointsToHotspot);
            if (pointsToHotspot!=null) {
                String event="vrHotspotActivated("+pointsToHotspot.hotspotID+")";
                Log.w(TAG,"***** Fire event: "+event);
                UI.fireEvent(event);
            }
            else if (pointsToSensor!=null) {
               LeptonVRImage vrImage = pointsToSensor.image;
               // The event carries image id, sensor id and the pointed UV from pointedUV[0] and
               // [1].
               String event="sensorActivated("+vrImage.imageID+","+pointsToSensor.sensorID+
                       ","+vrImage.pointedUV[0]+","+vrImage.pointedUV[1]+")";
               Log.w(TAG,"***** Fire event: "+event);
               UI.fireEvent(event);
           }
        }
        // Sends the full controller state to the UI script every frame.
        updateUI(VR_Activity.controller);
        // Stored after the edge test, so the next update compares against this frame's state.
        clickButtonState = VR_Activity.controller.clickButtonState;
    }

    public static void resetGamepad() {
        gamepadsSet = false;
    }

    /**
     * Transforms the hotspot point (h.x, h.y, h.z) by its worldTransform and returns its distance
     * from controllerPos.
     */
    private static float distanceToHotspot(LeptonHotspot h) {
        MatrUtil.multiplyByVec3XYZ(tempVec0,h.worldTransform,h.x,h.y,h.z);
        MatrUtil.vec3Subtract(tempVec1,tempVec0,controllerPos);
        return MatrUtil.vec3Length(tempVec1);
    }

    /**
     * Called once per stereo pass; only pass 0 updates picking, beamLength, controllerPos and
     * directionPos, so every eye draws the same beam state.
     */
    public static void render(int stereoPass) {

        if (BEAM_VISIBLE) {
            // Properties are loaded on the first render with the beam visible.
            if (!propertiesAreSet) getLaserBeamProperties();
            // Recreates the buffer when none exists or the cylinder count changed; vertCount must
            // be reset to 0 first, or init would keep the old mesh.
            if ((vboID[0] == -1)||cylinderCountChanged) {
                if (cylinderCountChanged) {
                    releaseBuffer();
                    vertCount=0;
                    init();
                }
                GLES20.glGenBuffers(1, vboID, 0);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
                // The size is in bytes, at 4 bytes per float.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.length * 4,
                        FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
                LeptonRenderer.currentVBO = vboID[0];
                Log.d(TAG,"Laser beam geometry loaded");
                cylinderCountChanged = false;
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
            LeptonRenderer.currentVBO = vboID[0];

            int size = 4;
            // A 32-byte stride covers 8 floats per vertex; offsets 0, 12 and 20 bytes select the
            // 3-, 2- and 3-float groups.
            int stride = 8*size;

            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);

            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 3 * size);

            GLES20.glEnableVertexAttribArray(2);
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride,  5*size);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glColorMask(true, true, true, true);
            // Depth writes are off while depth test is on, so geometry hides the translucent beam
            // but the beam hides nothing drawn after it.
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            LeptonMaterial.enableCullFace(true);

            Uniforms.setUniform1i(15, 0);
            Uniforms.setUniform1i(20,0);
            Uniforms.setUniform1i(3,0);
            if (Lepton.USE_ISLIT_UNIFORM) {
                Uniforms.setUniform1i(4, 0);
            } else {
                Uniforms.setUniform1f(9, 1.0f);
            }

            // The beam origin in mm is divided by Lepton.MODEL.mm; e.g. y -450 with mm 1 stays
            // -450.
            float cx = BEAM_POS_X/Lepton.MODEL.mm;
            float cy = BEAM_POS_Y/Lepton.MODEL.mm;
            float cz = BEAM_POS_Z/Lepton.MODEL.mm;
            if (stereoPass==0) {
                if (pointsToHotspot!=null) {
                    // Clears fast blinking on the old selection before picking; it is switched
                    // back on if the same hotspot is hit again.
                    pointsToHotspot.blinkFast(false);
                }
                // Picks with the ray stored on the previous frame's pass 0, since controllerPos
                // and directionPos are recomputed further down.
                LeptonHotspot hotspot = LeptonHotspot.pointingToHotspot(controllerPos, directionPos);
                if (hotspot!=null) {
                    pointsToHotspot = hotspot;
                    pointsToHotspot.blinkFast(true);
                    // Each frame that still hits a hotspot refreshes the held length and the 0.5 s
                    // timer.
                    beamLengthToSensor = pointsToHotspot.resXY[2];
                    startPointingTime = Lepton.getTime();
                }
                if (pointsToHotspot==null) {
                    pointsToSensor = LeptonVRImage.pointingToSensor(controllerPos, directionPos);
                    // On a change, the false event for the old sensor fires before the true event
                    // for the new one, and the held length is cleared so it is read again from the
                    // new sensor.
                    if (pointsToSensor!=lastPointsToSensor) {
                        String true_event=null;
                        String false_event=null;
                        if (pointsToSensor!=null) {
                            LeptonVRImage vrImage=pointsToSensor.image;
                            true_event="sensorOver("+vrImage.imageID+","+pointsToSensor.sensorID+
                                    ","+vrImage.pointedUV[0]+","+vrImage.pointedUV[1]+",true)";
                        }
                        if (lastPointsToSensor!=null) {
                            LeptonVRImage vrImage=lastPointsToSensor.image;
                            false_event="sensorOver("+vrImage.imageID+","+lastPointsToSensor.sensorID+
                                    ","+vrImage.pointedUV[0]+","+vrImage.pointedUV[1]+",false)";
                        }
                        if (false_event!=null) {
                            Log.w(TAG, false_event);
                            UI.fireEvent(false_event);
                        }
                        if (true_event!=null) {
                            Log.w(TAG, true_event);
                            UI.fireEvent(true_event);
                        }
                        lastPointsToSensor=pointsToSensor;
                        beamLengthToSensor = 0;
                    }
                    if ((pointsToSensor!=null)&&(beamLengthToSensor==0)) {
                        // pointedUV[2] becomes the held beam length while it is nonzero.
                        beamLengthToSensor = pointsToSensor.image.pointedUV[2];
                    }
                }
                // A hotspot stays selected for 0.5 s after the beam leaves it. After that the
                // selection and its held length are cleared; a sensor's length is held until the
                // beam leaves the sensor.
                if ((hotspot==null)&&(pointsToHotspot!=null)&&((Lepton.getTime()-startPointingTime) > 0.5)) {
                    pointsToHotspot = null;
                    beamLengthToSensor = 0;
                }
                // Example: with no target, BEAM_LENGTH 100000 and MODEL.mm 1, the beam is scaled
                // to 100000 units.
                if (beamLengthToSensor> 0) {
                    VR_Controller.beamLength = beamLengthToSensor;
                } else {
                    VR_Controller.beamLength = BEAM_LENGTH / Lepton.MODEL.mm;
                }
            }

            // Transform chain: position, controller rotation tilted -15° about X, hand offset
            // along -Z, then scale; the result is premultiplied by EYE_TRANSFORM_MATRIX.
            MatrUtil.loadIdentity(worldTransform);
            MatrUtil.translateApply(worldTransform, cx, cy, cz);
            if (oriQuaternion != null)
            {
                oriQuaternion.toRotationMatrix(rotationTransform);
                MatrUtil.rotateXApply(rotationTransform, -15.0f);
                MatrUtil.multiply(tempMatrix, worldTransform, rotationTransform);
                MatrUtil.translateApply(tempMatrix, 0.0f, 0.0f, -HAND_LENGTH /Lepton.MODEL.mm);
                // The unit mesh has diameter 1 and length 1, so the beam becomes BEAM_THICK/mm
                // wide and beamLength long.
                MatrUtil.scaleApply(tempMatrix, BEAM_THICK /Lepton.MODEL.mm, BEAM_THICK /Lepton.MODEL.mm, VR_Controller.beamLength);
                MatrUtil.multiply(worldTransform, VR.EYE_TRANSFORM_MATRIX, tempMatrix);
                if (stereoPass==0) {
                    MatrUtil.multiplyByVec3XYZ(controllerPos, worldTransform, 0f, 0f, 0f);
                    MatrUtil.multiplyByVec3XYZ(directionPos, worldTransform, 0f, 0f, -1f);
                }
                // Colours are premultiplied by alpha: the defaults 0077ff and 0.25 give (0, about
                // 0.117, 0.25, 0.25). The active colour shows while a sensor or hotspot is
                // targeted.
                if ((pointsToSensor==null)&&(pointsToHotspot==null))
                       Uniforms.setUniform4f(2,
                               BEAM_R * BEAM_A, BEAM_G * BEAM_A, BEAM_B * BEAM_A, BEAM_A);
                else Uniforms.setUniform4f(2,
                        ACTIVE_BEAM_R * BEAM_A, ACTIVE_BEAM_G * BEAM_A, ACTIVE_BEAM_B * BEAM_A, BEAM_A);

                // Uniform 0 gets projection × world, and uniform 1 gets the world matrix alone.
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
                Uniforms.setUniformMatrix4x4(1, worldTransform);
                Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);

                LeptonMaterial.enableCullFace(true);
                // Hands the buffer binding back to LeptonRenderer after the draw.
                LeptonRenderer.setGlobalBufferObject(0, true);
            }
        }
    }

    private static boolean gamepadsSet=false;
    /**
     * Press start time from Lepton.getTime(), or 0 while the home button is not held.
     */
    private static double homeButtonPressed=0;
    /**
     * Reused each frame for the gamepad script and cleared with setLength(0) instead of being
     * reallocated.
     */
    private static StringBuilder sb= new StringBuilder(1000);

    /**
     * Builds a JavaScript call leptonGamepad({...}), guarded by a typeof check so nothing runs
     * when that function is undefined. The call carries the timestamp, the orientation as w, x, y,
     * z and five buttons (Pad with touch state, App, Home, Vol-, Vol+), and runs through
     * UI.execute.
     */
    private static void updateUI(Controller c) {
        sb.setLength(0);
        sb.append("if (typeof leptonGamepad !== 'undefined') \nleptonGamepad( {\n");
        sb.append("id:'Daydream Controller',\n");
        sb.append("timestamp:").append(c.timestamp).append(",\n");
        sb.append("orientation:[\n");
        sb.append(c.orientation.w).append(",\n");
        sb.append(c.orientation.x).append(",\n");
        sb.append(c.orientation.y).append(",\n");
        sb.append(c.orientation.z);
        sb.append("],\n");
        sb.append("buttons:[\n");

        sb.append("{ id:'Pad',\n");
        sb.append("pressed:").append(c.clickButtonState).append(",\n");
        sb.append("touched:").append(c.isTouching).append(",\n");
        sb.append("touchX:").append(c.touch.x).append(",\n");
        sb.append("touchY:").append(c.touch.y).append("},\n");

        sb.append("{ id:'App',\n");
        sb.append("pressed:").append(c.appButtonState).append("},\n");

        sb.append("{ id:'Home',\n");
        sb.append("pressed:").append(c.homeButtonState).append("},\n");

        sb.append("{ id:'Vol-',\n");
        sb.append("pressed:").append(c.volumeDownButtonState).append("},\n");

        sb.append("{ id:'Vol+',\n");
        sb.append("pressed:").append(c.volumeUpButtonState).append("}\n");

        sb.append("] } );\n");
        UI.execute(sb.toString());
    }
}
