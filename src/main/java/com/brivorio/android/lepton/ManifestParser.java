/*
 * Resolves the launcher activity's class through the package manager's launch intent and stores it
 * in the static mainClass, where other code can read it after parse has run.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Finds the app's launcher activity, as AndroidManifest.xml names it.
 */
public class ManifestParser
{
   private static String TAG = "Lepton";

   public static Class<?> mainClass = null;

   public void parse(Activity activity)
   {
      Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
      try
      {
         // A null launch intent or an unknown class name throws here and is only logged, so
         // mainClass keeps its previous value, which is null at first.
         mainClass = Class.forName(launch.getComponent().getClassName());
         Log.d(TAG, "Main class " + mainClass.getName());
      }
      catch (Exception e)
      {
         Log.e(TAG, "No launcher activity in the manifest: " + e);
      }
   }
}
