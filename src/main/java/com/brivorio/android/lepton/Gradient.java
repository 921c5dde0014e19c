/*
 * Tracks the GL buffer name of the background gradient; -1 means none is held, and release resets
 * it to that.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

/**
 * The background gradient's GL buffer. Drawing is not part of this project, so none is made here;
 * release() frees one that is held.
 */
public class Gradient
{
   public static int[] vboID = {-1};

   public static void release()
   {
      if (vboID[0] != -1) GLES20.glDeleteBuffers(1, vboID, 0);
      vboID[0] = -1;
   }
}
