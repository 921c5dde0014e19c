/*
 * Drives each frame on the GL thread from flags that other threads set. frame first updates the
 * clock and clears VR images when asked. An unload request ends the frame, and may queue the same
 * model again while switching into or out of VR. Otherwise frame loads a queued model, and when a
 * model is present it runs the scripts, glides the camera, updates video textures and tells UI
 * whether the scene is stable.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the frame step on the GL thread: model loading and unloading, the scripts, the camera and
 * the video textures. The same step runs for VR frames through StereoRenderer.
 */
public class LeptonRenderer implements GLSurfaceView.Renderer
{
   private static String TAG = "Lepton";

   /**
    * Near and far clip distances for the projection that onSurfaceChanged builds.
    */
   public static final float Z_NEAR = 10.0f;
   public static final float Z_FAR  = 200000.0f;

   public static int     framebufferWidth  = 0;
   public static int     framebufferHeight = 0;
   public static String  MODEL_TO_LOAD     = null;
   public static String  MODEL_LOADED      = null;
   public static boolean MODEL_TO_UNLOAD   = false;
   public static boolean RENDERING_PAUSED  = false;
   public static boolean WAITING_FOR_DOWNLOAD_VR     = false;
   public static boolean WAITING_FOR_CONNECTIVITY_VR = false;
   public static int     VR_FPS     = 0;
   /**
    * The buffer last bound to GL_ARRAY_BUFFER through setGlobalBufferObject; -1 means nothing is
    * recorded.
    */
   public static int     currentVBO = -1;
   /** The url of the page's last activateVR, handed on when the swap completes. */
   public static String  VR_URL     = null;

   public static void setGlobalBufferObject(int id, boolean force)
   {
      // Skips a bind of the buffer that is already bound; force rebinds when GL state may have
      // changed without this cache knowing.
      if (force || id != currentVBO)
      {
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
         currentVBO = id;
      }
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config)
   {
      // A new surface comes with a new GL context, so the recorded binding no longer holds.
      currentVBO = -1;
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height)
   {
      GLES20.glViewport(0, 0, width, height);
      framebufferWidth  = width;
      framebufferHeight = height;
      // 45 degree vertical field of view with the aspect of the new size, e.g. 1920 by 1080 gives
      // 1.78.
      Matrix.perspectiveM(Lepton.PROJECTION_MATRIX, 0, 45.0f, (float) width / height, Z_NEAR, Z_FAR);
   }

   @Override
   public void onDrawFrame(GL10 gl)
   {
      frame();
   }

   public static void frame()
   {
      Lepton.CURRENT_TIME = Lepton.getTime();

      if (VR_Activity.DELETE_VR_IMAGES)
      {
         VR_Activity.DELETE_VR_IMAGES = false;
         LeptonVRImage.deleteAllVRImages();
      }

      if (MODEL_TO_UNLOAD)
      {
         Log.d(TAG, "Unload model " + MODEL_LOADED);
         // Cleared first so that the unload runs only once.
         MODEL_TO_UNLOAD = false;
         VideoTexture.releaseAll();
         Lepton.MODEL = null;
         if (VR.REQUEST_VR_SWAP_TO)
         {
            VR.REQUEST_VR_SWAP_TO = false;
            // The model just unloaded is queued again, so it reloads on a later frame after the
            // activation.
            MODEL_TO_LOAD = MODEL_LOADED;
            VR_Activity.activate(true, VR_URL, false);
         }
         else if (VR.REQUEST_VR_SWAP_BACK)
         {
            VR.REQUEST_VR_SWAP_BACK = false;
            MODEL_TO_LOAD = MODEL_LOADED;
            VR_Activity.activate(false, VR_URL);
         }
         // Nothing else runs in this frame; the reload waits for a later one.
         return;
      }

      if (MODEL_TO_LOAD != null)
      {
         String name = MODEL_TO_LOAD;
         // Cleared before loading so a failed load is not retried every frame; MODEL_LOADED then
         // keeps the old name.
         MODEL_TO_LOAD = null;
         if (LeptonModel.load(name) != null)
         {
            MODEL_LOADED = name;
            VideoTexture.playPostponedVideoTextures();
         }
      }

      // With no model, e.g. after an unload or before the first load, no scripts, camera or video
      // work is done.
      if (Lepton.MODEL == null) return;

      LeptonScript.performScript();
      LeptonView.glideCamera();
      for (LeptonMaterial material : Lepton.MODEL.materialsByName.values())
         if (material.texture != null && material.texture.videoTexture != null)
            material.texture.videoTexture.setVideoTexture();
      // The scene counts as stable while no script is running.
      UI.setSceneStable(!LeptonScript.isRunning());
   }
}
