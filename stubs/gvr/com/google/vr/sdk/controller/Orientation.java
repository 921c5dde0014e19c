// Stand-in for the Google VR SDK's controller Orientation: a unit quaternion (w, x, y, z).
package com.google.vr.sdk.controller;

public class Orientation {
    public float w = 1, x, y, z;

    /** The quaternion as a column-major 4x4 rotation matrix. */
    public void toRotationMatrix(float[] m) {
        m[0] = 1 - 2 * (y * y + z * z); m[4] = 2 * (x * y - w * z);     m[8] = 2 * (x * z + w * y);      m[12] = 0;
        m[1] = 2 * (x * y + w * z);     m[5] = 1 - 2 * (x * x + z * z); m[9] = 2 * (y * z - w * x);      m[13] = 0;
        m[2] = 2 * (x * z - w * y);     m[6] = 2 * (y * z + w * x);     m[10] = 1 - 2 * (x * x + y * y); m[14] = 0;
        m[3] = 0;                       m[7] = 0;                       m[11] = 0;                       m[15] = 1;
    }
}
