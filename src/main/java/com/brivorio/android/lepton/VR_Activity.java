/*
 * Hosts the stereo view that VR builds and ties that view's lifecycle to the activity's. onCreate
 * creates the view. When the activity is launched straight into VR without the app's main
 * activity, onCreate also runs that activity's onCreate by reflection after a one-second delay.
 * onResume restarts the view and the Daydream controller manager, while onPause, onStop and
 * onDestroy stop them and release speech, buffer and image resources. Most coordination runs
 * through public static flags such as VR.ACTIVE, VR_ONLY_MODE, STARTED_FROM and the swap and model
 * requests, which other classes read and set. activate is the entry point other code uses to
 * switch into or out of VR.
 */
package com.brivorio.android.lepton;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.vr.ndk.base.DaydreamApi;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class VR_Activity extends GvrActivity  implements ControllerManager.EventListener
{
   public enum StartedFrom {UNKNOWN,ANDROID,VR};

   public static VR_Activity   activity = null;

   public static VR            vr;
   static String TAG   = "VR_Activity";

   public static Controller                         controller = null;
   private static ControllerManager   controllerManager = null;
   private static DaydreamApi                               daydream = null;
   public  static boolean                   USE_DAYDREAMAPI = false;

   /**
    * Set to VR only by the delayed reflective start below. With that value, onCreate loads
    * vrindex.html and onDestroy does not relaunch Lepton.
    */
   public static StartedFrom                        STARTED_FROM = StartedFrom.UNKNOWN;
   /**
    * activate sets this just before launching this activity. onCreate reads it and then clears it,
    * so it affects only one creation.
    */
   private static boolean      StartedFromUI        = false;

   public static boolean MAIN_ACTIVITY_STARTED      = false; // VR_Activity starts class specified in AndroidManifest.xml
   public static boolean DELETE_VR_IMAGES           = false;

   private static boolean firstStart                = true;

   public static boolean VR_ONLY_MODE               = false;

   /**
    * When set outside VR-only mode, onResume counts resumes and requests a model reload on the
    * second one.
    */
   public static boolean LOAD_ON_SECOND_RESUME      = false;

   private        boolean loadVRindex               = false; // Load vrindex.html in onResume

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Log.w(TAG, "*****************************************");
      Log.w(TAG, "*            VR_Activity.onCreate        *");
      Log.w(TAG, "*****************************************");

      Log.d(TAG, "MAIN_ACTIVITY_STARTED=" + MAIN_ACTIVITY_STARTED + " StartedFromUI=" + StartedFromUI);

      // Must be assigned before the VR constructor runs, because VR.initializeGvrView passes
      // VR_Activity.activity to AndroidCompat.setSustainedPerformanceMode.
      activity = this;

      this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);

      // Starts with an empty image table; deleteAllVRImages runs on it at the end of onCreate.
      LeptonVRImage.images = new Hashtable<>();
      Log.w(TAG, "LeptonVRImage.images.size()=" + LeptonVRImage.images.size());

      // The permission request is asynchronous, so onCreate goes on without waiting for the user's
      // answer.
      ActivityCompat.requestPermissions(VR_Activity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                     Manifest.permission.ACCESS_NETWORK_STATE},1);

      vr = new VR(VR_Activity.this);
      setGvrView(vr.getGvrView());
      setContentView(vr.getGvrView());

      VR.ACTIVE  = true;

      RESUME_COUNT = 0;

      // Writes the same -1 value that cleanup writes to LeptonVRImage.commonVBOID.
      LeptonHotspot.commonVboID[0] = -1;

      // Starts true only for a VR-started app, but the branch below forces it true whenever
      // activate did not launch this activity.
      loadVRindex = (STARTED_FROM == StartedFrom.VR);

      if (!StartedFromUI)
      {
         loadVRindex = true;

         // ManifestParser.parse fills ManifestParser.mainClass, which the delayed task below
         // instantiates.
         if (!MAIN_ACTIVITY_STARTED)
         {
            new ManifestParser().parse(this);

            this.runOnUiThread(new Runnable()
            {
               @Override
               public void run ()
               {
                  // The Handler is built inside runOnUiThread, so the one-second delayed task runs
                  // on the main thread.
                  new Handler().postDelayed (new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // VR.ACTIVE stays false while the main class runs its onCreate. It turns
                        // true again only if the invoke succeeds, so a failure leaves VR inactive
                        // and vrindex.html unloaded.
                        VR.ACTIVE = false;

                        STARTED_FROM          = StartedFrom.VR;
                        // From here on, activate ignores every request and onStop runs cleanup.
                        VR_Activity.VR_ONLY_MODE = true;

                        MAIN_ACTIVITY_STARTED = true;

                        Log.w(TAG, "*****************************************");
                        Log.w(TAG, "*   VR_Activity invokes onCreate        *");
                        Log.w(TAG, "*****************************************");

                        try
                        {
                           Object      mainActivity = ManifestParser.mainClass.newInstance();
                           Method      onCreate     = ManifestParser.mainClass.getDeclaredMethod("onCreate", Bundle.class);
                           // The instance comes from newInstance and is not started by the system,
                           // and its onCreate receives a null Bundle.
                           onCreate.invoke(mainActivity, new Object[]{null});
                           VR.ACTIVE  = true;
                           UI. thisUI.load("vrindex.html");
                        }
                        catch (Exception e)
                        {
                           Log.w(TAG, "onCreate.invoke Exception");
                           e.printStackTrace();
                        }
                     }
                  },1000);
               }
            });
         }
      }

      // Cleared so that a later creation not launched through activate counts as a direct launch.
      StartedFromUI = false;

      LeptonVRImage.deleteAllVRImages ();
   }

   @Override
   public void onStart()
   {
      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity.onStart             *");
      Log.d(TAG, "*************************************");
      super.onStart();
   }

   @Override
   public void onRestart()
   {
      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity.onRestart            *");
      Log.d(TAG, "*************************************");
      super.onRestart();
   }

   /**
    * Reset only in onCreate and counted only when LOAD_ON_SECOND_RESUME is set.
    */
   private int RESUME_COUNT = 0;

   @Override
   public void onResume()
   {
      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity.onResume            *");
      Log.d(TAG, "*************************************");

      super.onResume();

      vr.getGvrView().onResume();

      // The vrDisplayOn event is sent to the web UI only when the 2D app is running.
      if (!VR_ONLY_MODE)
      {
         Log.e(TAG, "Fire vrDisplayOn(true,Daydream) Lepton.activity=" + Lepton.activity);
         UI.fireEvent("vrDisplayOn(true,Daydream)");
      }

      VR.ACTIVE = true;

      // The controller manager and listener are static and built once per activity, which
      // onDestroy drops. Each resume restarts the manager, and onPause stops it.
      if (controllerManager == null)
      {
         // Created at most once per activity instance, because onDestroy sets controllerManager
         // back to null.
         controllerManager = new ControllerManager(VR_Activity.this, activity);
         controller        = controllerManager.getController();
         controller.setEventListener(new EventListener());
      }

      VR_Controller.init();

      try
      {
         // A failed start is only logged, and onPause still calls stop on the same manager.
         controllerManager.start();
      }
      catch (Exception e)
      {
         Log.e (TAG, e.getMessage());
      }

      LeptonTTS.installTTSAPI();  // reinstall TTS engine

      // UI.thisUI can be null on a first direct launch; in that case the delayed task in onCreate
      // loads vrindex.html instead.
      if ((loadVRindex || VR_ONLY_MODE) && UI.thisUI != null)
      {
         Log.w (TAG, "Call UI.thisUI.load(vrindex.html);");
         UI.thisUI.load("vrindex.html");
      }

      if (!VR_ONLY_MODE && LOAD_ON_SECOND_RESUME)
      {
         RESUME_COUNT++;

         // Example: onCreate sets the count to 0. The first resume makes it 1, the second makes it
         // 2 and requests MODEL_LOADED, and later resumes (3, 4, …) do nothing more.
         if (RESUME_COUNT == 2)
         {
            LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED;

            Log.d(TAG, "***** onNewFrame requests to load " + LeptonRenderer.MODEL_TO_LOAD);

            VR.REQUEST_VR_SWAP_TO = false;
         }
      }
   }

   @Override
   public void onPause()
   {
      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity.onPause             *");
      Log.d(TAG, "*************************************");
      super.onPause();

      vr.getGvrView().onPause();
      // Not null here, because the earlier onResume created the manager and only onDestroy clears
      // it.
      controllerManager.stop();

      LeptonRenderer.WAITING_FOR_DOWNLOAD_VR = false;

      // When a VR session is waiting for connectivity, pausing ends the whole process.
      if (LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR) terminate();
   }

   @Override
   public void onStop()
   {
      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity.onStop              *");
      Log.d(TAG, "*************************************");
      super.onStop();

      VR.ACTIVE = false;

      // In VR-only mode cleanup already happens here. onDestroy calls cleanup again, so
      // cleanup must tolerate running twice.
      if (VR_ONLY_MODE) cleanup ();
   }

   @Override
   public void onDestroy()
   {
      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity.onDestroy           *");
      Log.d(TAG, "*************************************");

      // VR mode is turned off before super.onDestroy tears the activity down.
      AndroidCompat.setVrModeEnabled(VR_Activity.this, false);

      super.onDestroy();

      cleanup ();
      // Dropping the manager makes the next activity instance build a new one bound to itself.
      controllerManager = null;

      // Returns to the 2D Lepton activity only when VR was entered from it and the Daydream API
      // was not used to launch.
      if (!USE_DAYDREAMAPI && Lepton.activity != null && STARTED_FROM != StartedFrom.VR)
      {
         Intent parentIntent = new Intent(Lepton.activity,Lepton.class);
         Lepton.activity.startActivity(parentIntent);
      }
   }

   /**
    * Marks VR as finished, shuts down text-to-speech, releases the hotspot and gradient GL
    * resources, drops the current model and deletes VR images.
    */
   private void cleanup ()
   {
      VR.ACTIVE = false;
      VR.FINISHED = true;

      LeptonTTS.interrupt();
      LeptonTTS.shutdown ();

      LeptonVRImage.  commonVBOID = -1;
      LeptonHotspot. releaseCommonVBO();

      Lepton.MODEL = null;
      Gradient.release();
      LeptonVRImage.deleteAllVRImages ();

      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity destroyed           *");
      Log.d(TAG, "*************************************");
   }

   /**
    * finish only asks the activity to close. The process is killed about 500 ms later, which
    * discards all static state, and the content manager reference is cleared first.
    */
   public void terminate()
   {
      finish();

      Log.d(TAG, "*************************************");
      Log.d(TAG, "*   VR_Activity process killed      *");
      Log.d(TAG, "*************************************");

      SystemClock.sleep(500);

      ContentManagerQS.thisContentManager = null;
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   @Override
   public void onBackPressed ()
   {
      Log.e (TAG, "*********************** onBackPressed ****************************");
      super.onBackPressed();
   }

   static class EventListener extends Controller.EventListener
   {
      @Override
      public void onConnectionStateChanged(int state) { Log.w(TAG, "onConnectionStateChanged " + state); }

      /**
       * controller.update refreshes the controller state before VR_Controller.update reads it.
       */
      @Override
      public void onUpdate()
      {
         controller.update();
         VR_Controller.update();
      }
   }

   @Override
   public void onApiStatusChanged(int status)
   {
      Log.w (TAG, "onApiStatusChanged " + status);
   }

   @Override
   public void onRecentered()
   { Log.w (TAG, "****** onRecentered"); }

   public static void activate (boolean tovr, String url) { activate (tovr, url, true); }

   public static void activate (boolean tovr, String url, boolean primary)
   {
      Log.w(TAG, "*****************************************");
      Log.w(TAG, "*   VR_Activity.activate " + tovr + " " + VR.ACTIVE + " " + VR_ONLY_MODE + " *");
      Log.w(TAG, "*****************************************");

      // Example: activate(true, url) while VR.ACTIVE is already true returns at once.
      if (VR.ACTIVE == tovr) return; // Duplicate request?

      if (VR_ONLY_MODE)
      {
         Log.e(TAG, "***** Ignore activateVR when CALL_ONCREATE");
         return;
      }

      if (tovr)
      {
         // A primary request only sets flags for the renderer to act on. A secondary request
         // launches this activity, through the Daydream API or through an intent with CLEAR_TOP,
         // and marks StartedFromUI.
         if (primary)
         {
            VR.REQUEST_VR_SWAP_TO     = true;
            LeptonRenderer.MODEL_TO_UNLOAD  = true;
            Log.w(TAG, "***** 4 MODEL_TO_UNLOAD = " + LeptonRenderer.MODEL_TO_UNLOAD );
         }
         else
         {
            LeptonRenderer.RENDERING_PAUSED = false;
            VR.PRODUCT_MODE       = true;
            VR.RELOAD_SHADERS     = true;

            if (USE_DAYDREAMAPI)
            {
               StartedFromUI = true;
               Lepton.activity.runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // DaydreamApi is created lazily, once, on the UI thread of Lepton.activity.
                     if (daydream == null) daydream = DaydreamApi.create(Lepton.activity);
                     daydream.launchInVr(new ComponentName("com.brivorio.android.lepton", VR_Activity.class.getName()));
                  }
               });
            }
            else
            {
               StartedFromUI       = true;
               Intent intent       = new Intent(Lepton.activity.getApplicationContext(), VR_Activity.class);
               intent.addFlags     (Intent.FLAG_ACTIVITY_CLEAR_TOP);
               Lepton.activity.startActivity(intent);
            }
         }
      }
      else
      {
         // With a model loaded, leaving VR is left to the renderer through the swap-back and
         // unload flags. Otherwise the render state is reset here and VR is exited at once.
         if (Lepton.MODEL != null)
         {
            VR.REQUEST_VR_SWAP_BACK   = true;
            LeptonRenderer.MODEL_TO_UNLOAD  = true;
            Log.w(TAG, "***** 5 MODEL_TO_UNLOAD = " + LeptonRenderer.MODEL_TO_UNLOAD );
         }
         else
         {
            LeptonRenderer.RENDERING_PAUSED = false;
            VR.REQUEST_VR_SWAP_BACK = false;
            LeptonRenderer.MODEL_TO_LOAD    = LeptonRenderer.MODEL_LOADED;
            VR.RELOAD_SHADERS       = true;
            VR.ACTIVE               = false;
            VR.shadersLoaded        = false;
            // -1 is the value stereoPass starts with in VR.
            VR.stereoPass           = -1;

            Gradient.release();

            if (USE_DAYDREAMAPI) Lepton.activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  daydream.exitFromVr(Lepton.activity, 0, null);
               }
            });
            else activity.finish ();
         }
      }
   }
 }
