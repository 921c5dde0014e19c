// Stand-in for the Google VR SDK's AndroidCompat: no device here has a VR mode or a sustained
// performance mode, so both requests are only logged.
package com.google.vr.sdk.base;

import android.app.Activity;
import android.util.Log;

public class AndroidCompat {
    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        Log.d("GVR", "setSustainedPerformanceMode " + enabled);
    }

    public static void setVrModeEnabled(Activity activity, boolean enabled) {
        Log.d("GVR", "setVrModeEnabled " + enabled);
    }
}
