/*
 * Runs the stereo view's per-frame callbacks. The shared LeptonRenderer frame step runs once per
 * frame, and only while VR.ACTIVE. Each eye pass then raises VR.stereoPass and loads that eye's
 * view and projection into shared matrices before the controller draws. onFinishFrame resets the
 * counter to -1, so the first eye of the next frame is pass 0 and the second is pass 1.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The VR frame: the common frame step while VR is active, then one pass for each eye with that
 * eye's view and perspective.
 */
public class StereoRenderer implements GvrView.StereoRenderer
{
   private static String TAG = "Lepton";

   public static Eye eye = null;

   @Override
   public void onNewFrame(HeadTransform headTransform)
   {
      if (VR.ACTIVE) LeptonRenderer.frame();
   }

   @Override
   public void onDrawEye(Eye e)
   {
      eye = e;
      VR.stereoPass++;
      VR.setViewport();
      System.arraycopy(e.getEyeView(), 0, VR.EYE_TRANSFORM_MATRIX, 0, 16);
      // Overwrites the global projection, so drawing in this pass uses the eye's frustum with the
      // renderer's own near and far planes.
      System.arraycopy(e.getPerspective(LeptonRenderer.Z_NEAR, LeptonRenderer.Z_FAR), 0, Lepton.PROJECTION_MATRIX, 0, 16);
      // With no model loaded, the viewport and matrices are still set, but nothing is drawn for
      // this eye.
      if (Lepton.MODEL != null) VR_Controller.render(VR.stereoPass);
   }

   @Override
   public void onFinishFrame(Viewport viewport)
   {
      VR.stereoPass = -1;
   }

   @Override
   public void onSurfaceChanged(int width, int height)
   {
      Log.d(TAG, "VR surface " + width + "x" + height);
   }

   @Override
   public void onSurfaceCreated(EGLConfig config)
   {
      // A new surface starts with no buffer recorded as current.
      LeptonRenderer.currentVBO = -1;
   }

   @Override
   public void onRendererShutdown()
   {
      Log.d(TAG, "VR renderer shut down");
   }
}
