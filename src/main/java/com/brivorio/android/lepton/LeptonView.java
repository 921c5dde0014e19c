/*
 * Holds camera poses and moves the camera on screen toward the target. Scripts write CAMERA
 * through setCurrent or setInterpolated. Each frame glideCamera moves SHOWN a fixed fraction of
 * the way toward CAMERA, and snapCamera copies CAMERA at once. Orientation is blended by turning
 * both Euler triples into quaternions, slerping them and turning the result back.
 */
package com.brivorio.android.lepton;

import org.xml.sax.Attributes;

/**
 * A camera position: x, y, z and the angles theta (about y), phi (about x) and psi (about z) in
 * degrees. CAMERA is the target that scripts set; SHOWN is the camera on screen, which glides to
 * CAMERA each frame and jumps to it when snapped.
 */
public class LeptonView {
    public static LeptonView CAMERA = new LeptonView();
    public static LeptonView SHOWN = new LeptonView();
    /**
     * When true, each change through setCurrent, and each change of CAMERA through
     * setInterpolated, also snaps SHOWN.
     */
    public static boolean snapAfterChange = false;
    /**
     * Fraction of the remaining gap closed each frame: a gap of 100 becomes 80, then 64, so the
     * speed depends on the frame rate.
     */
    private static final float GLIDE = 0.2F;
    /**
     * Scratch output shared by every call of setInterpolated.
     */
    private static EulerAngles angles = new EulerAngles();

    public float x, y, z, theta, phi, psi;

    public static class EulerAngles {
        public float th, ph, ps;
    }

    public LeptonView() {
    }

    public LeptonView(Attributes att) {
        x = LeptonModel.getFloatValue(att, "x", 0.0F);
        y = LeptonModel.getFloatValue(att, "y", 0.0F);
        z = LeptonModel.getFloatValue(att, "z", 0.0F);
        theta = LeptonModel.getFloatValue(att, "theta", 0.0F);
        phi = LeptonModel.getFloatValue(att, "phi", 0.0F);
        psi = LeptonModel.getFloatValue(att, "psi", 0.0F);
    }

    /** This view takes src's values. */
    public void copy(LeptonView src) {
        x = src.x; y = src.y; z = src.z;
        theta = src.theta; phi = src.phi; psi = src.psi;
    }

    public void setCurrent(LeptonView view, boolean snap) {
        copy(view);
        // snapCamera copies CAMERA into SHOWN whichever view this is, so the snap shows this
        // change only when it is called on CAMERA.
        if (snap || snapAfterChange) snapCamera();
    }

    /** Positions linear from lo to hi, angles along the shortest rotation. */
    public void setInterpolated(LeptonView lo, LeptonView hi, float ratio) {
        // lo or hi may be this view, as in glideCamera; the angles are read before any field is
        // written, and each position part reads lo before it is replaced.
        interpolateByMinAngle(angles, lo.theta, lo.phi, lo.psi, hi.theta, hi.phi, hi.psi, ratio);
        x = lo.x + (hi.x - lo.x) * ratio;
        y = lo.y + (hi.y - lo.y) * ratio;
        z = lo.z + (hi.z - lo.z) * ratio;
        theta = angles.th; phi = angles.ph; psi = angles.ps;
        // Limited to CAMERA, because snapping during the glide of SHOWN would undo the glide.
        if (this == CAMERA && snapAfterChange) snapCamera();
    }

    public void snapCamera() {
        SHOWN.copy(CAMERA);
    }

    /** One frame's step of the shown camera toward CAMERA. */
    public static void glideCamera() {
        SHOWN.setInterpolated(SHOWN, CAMERA, GLIDE);
    }

    /**
     * Interpolates between two orientations given as Euler angles in degrees: both become
     * quaternions, which are slerped along the shorter arc, and the result is turned back.
     */
    public static void interpolateByMinAngle(EulerAngles out, float th1, float ph1, float ps1,
                                             float th2, float ph2, float ps2, float t) {
        double[] q1 = toQuaternion(th1, ph1, ps1), q2 = toQuaternion(th2, ph2, ps2);
        double dot = q1[0] * q2[0] + q1[1] * q2[1] + q1[2] * q2[2] + q1[3] * q2[3];
        double sign = 1;
        if (dot < 0) { // q and -q are the same rotation: take the one nearer q1
            dot = -dot;
            sign = -1;
        }
        double w1 = 1 - t, w2 = t;
        // Near-parallel quaternions make sin(omega) tiny, so linear weights are used instead of
        // dividing by it.
        if (dot < 0.9995) {
            double omega = Math.acos(dot);
            w1 = Math.sin((1 - t) * omega) / Math.sin(omega);
            w2 = Math.sin(t * omega) / Math.sin(omega);
        }
        double[] q = new double[4];
        double len = 0;
        for (int i = 0; i < 4; i++) {
            q[i] = w1 * q1[i] + sign * w2 * q2[i];
            len += q[i] * q[i];
        }
        // Normalised because the linear weights used near dot 1 do not keep unit length.
        len = Math.sqrt(len);
        // The asin argument for phi is clamped because rounding can push it just past ±1, which
        // would give NaN.
        double w = q[0] / len, x = q[1] / len, y = q[2] / len, z = q[3] / len;
        // R = Ry(theta) Rx(phi) Rz(psi)
        out.ph = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -2 * (y * z - w * x)))));
        // atan2 keeps theta and psi in -180..180, while phi from asin stays in -90..90; e.g. theta
        // 0 to 90 at t 0.5 gives 45.
        out.th = (float) Math.toDegrees(Math.atan2(2 * (x * z + w * y), 1 - 2 * (x * x + y * y)));
        out.ps = (float) Math.toDegrees(Math.atan2(2 * (x * y + w * z), 1 - 2 * (x * x + z * z)));
    }

    /** The quaternion (w, x, y, z) of Ry(theta) Rx(phi) Rz(psi). */
    private static double[] toQuaternion(float theta, float phi, float psi) {
        // Half angles, because a rotation by a about an axis is the quaternion (cos a/2, sin a/2
        // times the axis).
        double h = Math.toRadians(theta) / 2, p = Math.toRadians(phi) / 2, r = Math.toRadians(psi) / 2;
        double[] qy = {Math.cos(h), 0, Math.sin(h), 0};
        double[] qx = {Math.cos(p), Math.sin(p), 0, 0};
        double[] qz = {Math.cos(r), 0, 0, Math.sin(r)};
        // The product order qy·qx·qz matches R = Ry Rx Rz.
        return multiply(multiply(qy, qx), qz);
    }

    /**
     * Hamilton product a·b of (w, x, y, z) quaternions; the order of the arguments matters.
     */
    private static double[] multiply(double[] a, double[] b) {
        return new double[]{
            a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
            a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
            a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
            a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]};
    }
}
