/*
 * Thin wrappers over android.opengl.Matrix that change 16-float column-major matrices in place,
 * plus hand-written 3-vector helpers that apply a matrix to a point and measure a difference.
 */
package com.brivorio.android.lepton;

import android.opengl.Matrix;

/**
 * Column-major 4x4 matrices and 3-vectors, as android.opengl.Matrix.
 */
public class MatrUtil {
    public static void loadIdentity(float[] m) {
        Matrix.setIdentityM(m, 0);
    }

    /** out = a * b; out must not be a or b. */
    public static void multiply(float[] out, float[] a, float[] b) {
        Matrix.multiplyMM(out, 0, a, 0, b, 0);
    }

    /**
     * Like the rotate and scale helpers, this post-multiplies m, so the new step applies to points
     * before the transforms already in m.
     */
    public static void translateApply(float[] m, float x, float y, float z) {
        Matrix.translateM(m, 0, x, y, z);
    }

    public static void rotateXApply(float[] m, float degrees) {
        Matrix.rotateM(m, 0, degrees, 1, 0, 0);
    }

    public static void scaleApply(float[] m, float x, float y, float z) {
        Matrix.scaleM(m, 0, x, y, z);
    }

    /** The point (x, y, z) transformed by m. */
    public static void multiplyByVec3XYZ(float[] out, float[] m, float x, float y, float z) {
        // Reads columns: m[12..14] is the translation, added because the point's w is taken as 1;
        // the bottom row (m[3], m[7], m[11], m[15]) is ignored, so no perspective divide happens.
        // Example: after loadIdentity and translateApply(m, 1, 2, 3), the point (0, 0, 0) comes
        // out as (1, 2, 3).
        float ox = m[0] * x + m[4] * y + m[8] * z + m[12];
        float oy = m[1] * x + m[5] * y + m[9] * z + m[13];
        float oz = m[2] * x + m[6] * y + m[10] * z + m[14];
        out[0] = ox;
        out[1] = oy;
        out[2] = oz;
    }

    public static void vec3Subtract(float[] out, float[] a, float[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    public static float vec3Length(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
}
