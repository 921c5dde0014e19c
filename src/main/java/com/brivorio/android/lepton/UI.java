/*
 * The app pushes state to the page by queuing JavaScript on the main looper. Each call reaches a
 * page function only if that function is defined, so a page without it ignores the message. Calls
 * from the page arrive in Bridge, which mostly stores requests in static fields or forwards them
 * to the script, sequence, video and VR code. Global variables, page-set properties and the last
 * scene-stable flag are static and shared by the whole app. A UI must be constructed first,
 * because execute does nothing while thisUI is null.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Hashtable;

/**
 * The page: a WebView whose JavaScript calls the app through the bridge "leptonAndroid" and hears
 * the app through the functions of its "lepton" object.
 */
public class UI
{
   private static String TAG = "Lepton";

   /**
    * The most recently constructed UI; every static sender posts to its WebView.
    */
   public static UI thisUI = null;
   /**
    * Maps variable names to values and is sent whole as the sceneChange payload. Hashtable rejects
    * nulls, so setGlobalVar with a null name or value throws NullPointerException.
    */
   public static Hashtable<String, String> GLOBAL_VAR = new Hashtable<String, String>();
   /**
    * Properties set by the page, stored as text; the typed getters parse them again on every read.
    */
   private static Hashtable<String, String> props = new Hashtable<String, String>();
   /**
    * Null until the first report, so the first setSceneStable call always reaches the page.
    */
   private static Boolean sceneStable = null;

   public WebView webView;

   public UI(Context context)
   {
      // Assigned before the WebView exists, so from here on the static senders target this
      // instance.
      thisUI = this;
      webView = new WebView(context);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setAllowFileAccess(true);
      // Bridge keeps no fields of its own; everything it touches is static.
      webView.addJavascriptInterface(new Bridge(), "leptonAndroid");
      webView.addJavascriptInterface(new LeptonTTS(), "leptonTTS");
   }

   /** The downloaded copy when it is complete, else the page from the server. */
   public void load(String page)
   {
      String url = ContentManagerQS.BASE_URL + "/" + page;
      // A file that is still partly downloaded counts as absent, so the page keeps coming from
      // BASE_URL until the local copy is complete.
      if (ContentManagerQS.fileExistsAndComplete(page))
         url = "file://" + ContentManagerQS.APP_DIR + File.separator + page;
      Log.d(TAG, "UI.load " + url);
      webView.loadUrl(url);
   }

   public static void execute(final String js)
   {
      if (thisUI == null) return;
      final WebView view = thisUI.webView;
      Log.d(TAG, "UI.execute " + js);
      // WebView must be driven from the main thread, and posting lets GL and download threads call
      // execute. The view is captured now, so a UI created later does not receive this script.
      new Handler(Looper.getMainLooper()).post(() -> view.evaluateJavascript(js, null));
   }

   /** Calls lepton.<function>(args) when the page defines it. */
   private static void notifyPage(String function, String args)
   {
      // Example: fireEvent("go") sends if (window.lepton && typeof lepton.fireEvent ===
      // 'function') lepton.fireEvent("go"); and JSONObject.quote escapes the arguments as
      // JavaScript string literals.
      execute("if (window.lepton && typeof lepton." + function + " === 'function') lepton." + function + "(" + args + ");");
   }

   public static void fireEvent(String event) { notifyPage("fireEvent", JSONObject.quote(event)); }

   public static void setGlobalVar(String var, String value, boolean post)
   {
      GLOBAL_VAR.put(var, value);
      // The table changes even when post is false; the page then learns the value only from the
      // next sceneChange.
      if (post) notifyPage("setGlobalVar", JSONObject.quote(var) + "," + JSONObject.quote(value));
   }

   /**
    * Sends every variable as one JSON object, for example {"open":"closed"}.
    */
   public static void postSceneChange() { notifyPage("sceneChange", new JSONObject(GLOBAL_VAR).toString()); }

   public static void passPreconditions()
   {
      if (Lepton.MODEL == null) return;
      JSONArray ids = new JSONArray();
      // Lists the ids of the scripts whose preconditions hold right now. With no model loaded, no
      // message is sent at all.
      for (LeptonScript script : Lepton.MODEL.scripts.values())
         if (script.testPreconditions()) ids.put(script.scriptID);
      notifyPage("passPreconditions", ids.toString());
   }

   public static void setSceneStable(boolean stable)
   {
      // Only changes are sent; reporting the same value twice in a row sends nothing.
      if (sceneStable != null && sceneStable == stable) return;
      sceneStable = stable;
      notifyPage("sceneStable", "" + stable);
   }

   public static String getStringProp(String name, String def)
   {
      String value = props.get(name);
      return value == null ? def : value;
   }

   /**
    * The default goes through its string form, so a missing prop parses back to def. A stored
    * value that does not parse throws NumberFormatException, and for booleans any text other than
    * "true" (any case) gives false.
    */
   public static float getFloatProp(String name, float def) { return Float.parseFloat(getStringProp(name, "" + def)); }

   public static int getIntProp(String name, int def) { return Integer.parseInt(getStringProp(name, "" + def)); }

   public static boolean getBooleanProp(String name, boolean def) { return Boolean.parseBoolean(getStringProp(name, "" + def)); }

   /** What the page calls as leptonAndroid.<method>(...). */
   public static class Bridge
   {
      /**
       * These methods run on the WebView's JavaScript thread, not the main or GL thread. That is
       * why most of them only set a value that other code acts on later.
       */
      @JavascriptInterface public void setProp(String name, String value) { props.put(name, value); }
      /**
       * Only records the name; the renderer parses the model on a later frame, and until then
       * Lepton.MODEL is unchanged.
       */
      @JavascriptInterface public void loadModel(String name) { LeptonRenderer.MODEL_TO_LOAD = name; }
      /**
       * The boolean goes back to JavaScript; it is false, for example, when a precondition fails
       * or single-script mode is already playing a script.
       */
      @JavascriptInterface public boolean playScript(String id, boolean snap, boolean loop) { return LeptonScript.playScript(id, snap, loop); }
      @JavascriptInterface public void pauseScript(boolean byMouse) { LeptonScript.pauseScript(byMouse); }
      @JavascriptInterface public void continueScript(boolean byMouse) { LeptonScript.continueScript(byMouse); }
      @JavascriptInterface public void interruptScript(String id) { LeptonScript.interruptScript(id); }
      /**
       * All four arguments arrive as text; a missing JavaScript argument arrives as the string
       * "undefined".
       */
      @JavascriptInterface public void jumpToTime(String id, String t, String snap, String cont) { LeptonScript.jumpToTime(id, t, snap, cont); }
      @JavascriptInterface public void playInstantly(String id) { LeptonScript.playInstantly(id); }
      @JavascriptInterface public void addScript(String json) { LeptonScript.addScriptFromUI(json); }
      @JavascriptInterface public void addSequence(String json) { LeptonSequence.addSequenceFromUI(json); }
      @JavascriptInterface public void setSequenceP(String name, String p) { LeptonSequence.setSequenceP(name, p); }
      @JavascriptInterface public void setSequenceID(String name, String id) { LeptonSequence.setSequenceID(name, id); }
      @JavascriptInterface public void playVideoTexture(String mat, String video, boolean loop) { VideoTexture.playVideoTexture(mat, video, loop, false); }
      @JavascriptInterface public void activateVR(boolean tovr, String url)
      {
         // The URL is stored on the renderer before activation is requested.
         LeptonRenderer.VR_URL = url;
         VR_Activity.activate(tovr, url);
      }
      @JavascriptInterface public void addVRImage(String id, String file, float x, float y, float z, float width, float height)
      {
         LeptonVRImage.addVRImage(id, file, x, y, z, width, height);
      }
      @JavascriptInterface public void addVRSensor(String imageID, String sensorID, float u0, float v0, float u1, float v1)
      {
         LeptonVRImage.addVRSensor(imageID, sensorID, u0, v0, u1, v1);
      }
      /**
       * Only raises a flag; the images are removed wherever VR_Activity checks it.
       */
      @JavascriptInterface public void deleteAllVRImages() { VR_Activity.DELETE_VR_IMAGES = true; }
   }
}
