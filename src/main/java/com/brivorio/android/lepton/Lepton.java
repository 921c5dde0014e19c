/*
 * The main activity starts content downloading and the UI object, stacks a GLSurfaceView run by
 * LeptonRenderer under the transparent WebView, and loads index.html. Its statics hold the app
 * configuration and the shared runtime state that the other classes read and write, such as the
 * current model, the frame time and the projection matrix. onPause and onResume pass the lifecycle
 * on to the GL view and the video textures, and onResume also recreates the speech engine.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * The LEPTON experience: a GL view that shows the model under the page's WebView. Subclasses set
 * the app's statics before calling onCreate.
 */
public class Lepton extends Activity
{
   private static String TAG = "Lepton";

   public static String  APP_NAME       = "Lepton";
   public static boolean VR_ENABLED     = false;
   public static String  FILE_PROVIDER  = null;
   public static boolean ARCORE_ENABLED = false;
   public static boolean PRODUCTION     = true;
   public static boolean INSTART_MODE   = false;

   /**
    * Set in onCreate, but not on its VR-only path, which returns before this assignment.
    */
   public static Lepton       activity = null;
   public static LeptonModel  MODEL    = null;
   public static LeptonScript RUNNING  = null;
   /**
    * Seconds from getTime, refreshed once at the start of every frame so every step of a frame
    * sees the same time.
    */
   public static double       CURRENT_TIME = 0.0;
   public static double       LAST_TIME    = 0.0;
   public static String       INIT_SCRIPT_NAME  = "init";
   public static boolean      USE_ISLIT_UNIFORM = false;
   public static float[]      PROJECTION_MATRIX = new float[16];

   public static LeptonAR tango  = null;
   public static LeptonAR arcore = null;

   private GLSurfaceView glView = null;

   /**
    * uptimeMillis does not advance during deep sleep, so times taken from it stand still while the
    * device sleeps.
    */
   public static double getTime() { return SystemClock.uptimeMillis() / 1000.0; }

   /**
    * AR modes depend only on whether a session object has been stored.
    */
   public static boolean ARMode() { return tango != null; }

   public static boolean ARCoreMode() { return arcore != null; }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // VR_Activity calls this on a bare instance in VR-only mode: there is no window, so the
      // content and the page live on the VR activity.
      if (VR_Activity.VR_ONLY_MODE)
      {
         Log.w(TAG, "Lepton.onCreate in VR-only mode");
         new ContentManagerQS(VR_Activity.activity);
         new UI(VR_Activity.activity);
         return;
      }
      super.onCreate(savedInstanceState);
      activity = this;
      Log.d(TAG, APP_NAME + " " + Version.VERSION + " onCreate");

      new ContentManagerQS(this);
      new UI(this);

      glView = new GLSurfaceView(this);
      // An OpenGL ES 2 context, matching the GLES20 calls made by the renderer and the other
      // classes.
      glView.setEGLContextClientVersion(2);
      glView.setRenderer(new LeptonRenderer());

      FrameLayout layout = new FrameLayout(this);
      layout.addView(glView);
      // Transparent so that the GL view, added first and so lying underneath, shows through the
      // page.
      UI.thisUI.webView.setBackgroundColor(Color.TRANSPARENT);
      layout.addView(UI.thisUI.webView);
      setContentView(layout);

      UI.thisUI.load("index.html");
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // glView is null when onCreate took the VR-only path.
      if (glView != null) glView.onPause();
      VideoTexture.pauseAll();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      if (glView != null) glView.onResume();
      VideoTexture.resumeAll();
      // Each resume replaces any earlier speech engine with a new one.
      LeptonTTS.installTTSAPI();
   }
}
