/*
 * Forwards values to GLES20 through a table that maps small indices to uniform locations. The
 * calls apply to the program currently in use on the calling GL thread.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 * Sets the uniforms of the current shader program by index. The location of each index is -1,
 * which GL ignores, while no program holds it; drawing is not part of this project.
 */
public class Uniforms {
    public static int[] location = new int[32];

    static {
        // Valid indices are 0 to 31; a larger index throws ArrayIndexOutOfBoundsException before
        // GL is called.
        Arrays.fill(location, -1);
    }

    public static void setUniform1i(int index, int value) {
        GLES20.glUniform1i(location[index], value);
    }

    public static void setUniform1f(int index, float value) {
        GLES20.glUniform1f(location[index], value);
    }

    public static void setUniform4f(int index, float x, float y, float z, float w) {
        GLES20.glUniform4f(location[index], x, y, z, w);
    }

    public static void setUniformMatrix4x4(int index, float[] matrix) {
        // Uploads one matrix, not transposed, from matrix[0..15] in the column-major layout that
        // MatrUtil builds.
        GLES20.glUniformMatrix4fv(location[index], 1, false, matrix, 0);
    }
}
