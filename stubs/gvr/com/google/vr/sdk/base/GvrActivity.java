// Stand-in for the Google VR SDK's GvrActivity (no registry serves the SDK): an Activity that holds its GvrView.
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) { this.gvrView = gvrView; }
}
