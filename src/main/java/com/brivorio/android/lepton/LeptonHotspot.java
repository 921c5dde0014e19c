/*
 * Picks a hotspot with the controller beam. pointingToHotspot converts the beam's two points from
 * the eye's view into model space. For each hotspot of the current model it rebuilds the world
 * transform from the hotspot's object, places the hotspot's point with it and projects that point
 * onto the ray. The nearest hotspot whose perpendicular distance is within the pick radius wins.
 * The static scratch arrays are shared by every call, so picking must run on one thread.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.xml.sax.Attributes;

/**
 * A point on an object of the model that the VR controller's beam can pick.
 */
public class LeptonHotspot {
    /**
     * Compared in model units as 20 divided by MODEL.mm, e.g. mm 0.5 allows a perpendicular
     * distance of 40.
     */
    private static final float PICK_RADIUS_MM = 20.0F;

    public static int[] commonVboID = {-1};
    /**
     * Scratch vectors and matrix reused by every pick, so no arrays are allocated per hotspot.
     */
    private static float[] point = new float[4];
    private static float[] dir = new float[3];
    private static float[] inverseEye = new float[16];

    public String hotspotID;
    public String objectID;
    public float x, y, z;
    public float[] worldTransform = new float[16];
    public float[] resXY = new float[3];
    public boolean blinkingFast = false;

    public LeptonHotspot(Attributes att) {
        hotspotID = LeptonModel.getStringValue(att, "id", null);
        objectID = LeptonModel.getStringValue(att, "object", null);
        x = LeptonModel.getFloatValue(att, "x", 0.0F);
        y = LeptonModel.getFloatValue(att, "y", 0.0F);
        z = LeptonModel.getFloatValue(att, "z", 0.0F);
        MatrUtil.loadIdentity(worldTransform);
    }

    public void blinkFast(boolean fast) {
        blinkingFast = fast;
    }

    /** Its object's position and angles, identity without one. */
    private void updateWorldTransform() {
        // Reset first so that a hotspot whose object is missing uses its own coordinates
        // unchanged.
        MatrUtil.loadIdentity(worldTransform);
        LeptonObject obj = objectID == null ? null : Lepton.MODEL.objects.get(objectID);
        if (obj == null) return;
        MatrUtil.translateApply(worldTransform, obj.x, obj.y, obj.z);
        // rotateM post-multiplies, so the result is T·Ry(theta)·Rx(phi)·Rz(psi), and the point is
        // rotated by psi first.
        Matrix.rotateM(worldTransform, 0, obj.theta, 0, 1, 0);
        Matrix.rotateM(worldTransform, 0, obj.phi, 1, 0, 0);
        Matrix.rotateM(worldTransform, 0, obj.psi, 0, 0, 1);
    }

    /** A point of the beam, given in the eye's view (VR.EYE_TRANSFORM_MATRIX), in model space. */
    static float[] toModelSpace(float[] p) {
        float[] out = new float[3];
        // Inverted on every call, so the current eye transform is always the one used.
        Matrix.invertM(inverseEye, 0, VR.EYE_TRANSFORM_MATRIX, 0);
        MatrUtil.multiplyByVec3XYZ(out, inverseEye, p[0], p[1], p[2]);
        return out;
    }

    /**
     * Of the hotspots within 20 mm of the ray from "from" through "to" (eye's view), the nearest
     * along it, with its distance along the ray in resXY[2]; null if none.
     */
    public static LeptonHotspot pointingToHotspot(float[] from, float[] to) {
        if (Lepton.MODEL == null) return null;
        from = toModelSpace(from);
        to = toModelSpace(to);
        MatrUtil.vec3Subtract(dir, to, from);
        float len = MatrUtil.vec3Length(dir);
        // Two coincident points give no direction, so nothing can be picked.
        if (len == 0) return null;
        LeptonHotspot nearest = null;
        float nearestT = Float.MAX_VALUE;
        for (LeptonHotspot h : Lepton.MODEL.hotspots.values()) {
            h.updateWorldTransform();
            MatrUtil.multiplyByVec3XYZ(point, h.worldTransform, h.x, h.y, h.z);
            MatrUtil.vec3Subtract(point, point, from);
            // Distance along the ray, from projecting the offset onto the unit direction: e.g. dir
            // (0,0,10) and offset (3,0,5) give t 5.
            float t = (point[0] * dir[0] + point[1] * dir[1] + point[2] * dir[2]) / len;
            // Skips hotspots behind the start point and those no nearer than the best found so
            // far.
            if (t < 0 || t >= nearestT) continue;
            // Removes the part along the ray and keeps the perpendicular offset; in the example
            // this leaves (3,0,0), with length 3.
            for (int i = 0; i < 3; i++) point[i] -= dir[i] / len * t;
            if (MatrUtil.vec3Length(point) <= PICK_RADIUS_MM / Lepton.MODEL.mm) {
                nearest = h;
                nearestT = t;
            }
        }
        // Only the winner's resXY[2] is written; the other hotspots keep their old values.
        if (nearest != null) nearest.resXY[2] = nearestT;
        return nearest;
    }

    public static void releaseCommonVBO() {
        if (commonVboID[0] != -1) GLES20.glDeleteBuffers(1, commonVboID, 0);
        commonVboID[0] = -1;
    }
}
