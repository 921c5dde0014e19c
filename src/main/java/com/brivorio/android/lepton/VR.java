package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLES20;

import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.Viewport;

/**
 * Owns the single GvrView for the VR screen. The constructor publishes the instance in thisVR so
 * the static shutdown() can reach the view.
 */
public class VR
{
   private GvrView        gvrView;
   private Context        context;
   public  static VR      thisVR                = null;

   private static boolean INTERPOLATE_MOTION    = false;
   public  static boolean AUTO_RECENTER         = false;

   public  static boolean PRODUCT_MODE          = false;
   public  static boolean PRODUCT_TOUR_MODE     = true;

   private static String  TAG = "VR";

   public  static boolean ACTIVE            = false;
   public  static boolean FINISHED          = false;

   public  static boolean REQUEST_VR_SWAP_TO   = false;
   public  static boolean REQUEST_VR_SWAP_BACK = false;
   public  static boolean REQUEST_VR_CATALOG   = false;
   public  static boolean RELOAD_SHADERS       = false;
   public  static int     stereoPass           = -1;
   public  static boolean shadersLoaded        = false;
   public  static float[] EYE_TRANSFORM_MATRIX = new float[16];
   private static float[] temp                 = new float[16];

   public VR(Context context)
   {
      this.context = context;
      // VR_Activity.activity must already be set at this point, because initializeGvrView passes
      // it to setSustainedPerformanceMode.
      thisVR       = this;

      gvrView      = new GvrView (context);

      initializeGvrView ();
   }

   public GvrView getGvrView () { return gvrView; }

// =============================== initializeGvrView
// Initializes the GvrView and fine-tunes the following:
//  setEGLConfigChooser: 8-bit RGBA color buffer, 24-bit depth buffer and
//                       8-bit stencil buffer.
//
//   setMultisampling  : Enables anti-aliasing with 2 samples.
//
//   setDistortionCorrectionEnabled: Lens distortion correction is enabled.
//
//   setRenderTargetScale: controls rendering results. 1.0 renders at
//                       full scale.
//
//   setNeckModelEnabled: Enables the neck model for head transforms.
   public void initializeGvrView()
   {
      gvrView.setEGLConfigChooser(8, 8, 8, 8, 24, 8);

      gvrView.setMultisampling(2);

      gvrView.setDistortionCorrectionEnabled(true);

      gvrView.setRenderTargetScale(1.0f);

      gvrView.setNeckModelEnabled(true);

      gvrView.setRenderer(new StereoRenderer());

      gvrView.setTransitionViewEnabled(true);

      // Sustained performance mode is requested only when async reprojection could be enabled.
      if (this.gvrView.setAsyncReprojectionEnabled(true))
      {
         // Async reprojection decouples the app framerate from the display framerate,
         // allowing immersive interaction even at the throttled clockrates set by
         // sustained performance mode.
         AndroidCompat.setSustainedPerformanceMode(VR_Activity.activity, true);
      }
   }

   /**
    * Does nothing unless VR is active and a current eye exists. In VR-only mode the framebuffer
    * size follows the per-eye viewport, so later size-based code uses the eye's dimensions.
    */
   public static void setViewport()
   {
      if (!VR.ACTIVE || StereoRenderer.eye == null) return;
      Viewport vp = StereoRenderer.eye.getViewport();
      GLES20.glViewport(vp.x, vp.y, vp.width, vp.height);
      if (VR_Activity.VR_ONLY_MODE)
      {    LeptonRenderer.framebufferWidth  = vp.width;
           LeptonRenderer.framebufferHeight = vp.height;
      }
   }

   /**
    * This requires that a VR instance has been constructed first, because thisVR is dereferenced
    * without a check.
    */
   public static void shutdown()
   {
      thisVR.gvrView.shutdown();
   }
}
