// Stand-in for the Google VR NDK's DaydreamApi: with no Daydream home here, launching in VR starts
// the activity directly and leaving VR finishes it.
package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DaydreamApi {
    private final Context context;

    private DaydreamApi(Context context) { this.context = context; }

    /**
     * Never null here, unlike the library's create on devices without Daydream.
     */
    public static DaydreamApi create(Context context) { return new DaydreamApi(context); }

    public void launchInVr(ComponentName component) {
        context.startActivity(new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void exitFromVr(Activity activity, int requestCode, Intent intent) { activity.finish(); }
}
