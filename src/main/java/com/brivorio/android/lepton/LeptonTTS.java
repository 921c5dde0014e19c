/*
 * Keeps one TextToSpeech engine for the page. installTTSAPI picks the VR activity or the main
 * activity, shuts down any old engine and starts a new one. speak queues text only after the
 * engine's init callback has reported success.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Speech for the page, which each UI gives leptonTTS.speak(text): installTTSAPI() starts a
 * TextToSpeech engine on the current activity.
 */
public class LeptonTTS
{
   private static String TAG = "Lepton";

   private static TextToSpeech tts   = null;
   /**
    * Set by the init callback and reset by shutdown, so a replacement engine is not used before it
    * is ready.
    */
   private static boolean      ready = false;

   public static void installTTSAPI()
   {
      Activity current = VR.ACTIVE ? VR_Activity.activity : Lepton.activity;
      if (current == null) return;
      shutdown();
      tts = new TextToSpeech(current, status -> {
         ready = status == TextToSpeech.SUCCESS;
         Log.d(TAG, "TTS ready=" + ready);
      });
   }

   @JavascriptInterface
   public void speak(String text)
   {
      // QUEUE_ADD appends, so calls are spoken one after another; interrupt stops the current text
      // and discards the queue.
      if (tts != null && ready) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "lepton");
   }

   public static void interrupt()
   {
      if (tts != null) tts.stop();
   }

   public static void shutdown()
   {
      if (tts != null) tts.shutdown();
      tts   = null;
      ready = false;
   }
}
