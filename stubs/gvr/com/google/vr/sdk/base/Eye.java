// Stand-in for the Google VR SDK's Eye: one half of a side-by-side screen, looking straight ahead.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0, LEFT = 1, RIGHT = 2;
    }

    private final int type;
    private final Viewport viewport = new Viewport();
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];

    public Eye(int type) {
        this.type = type;
        viewport.x = type == Type.RIGHT ? 960 : 0;
        viewport.width = 960;
        viewport.height = 1080;
        // The eyes sit 32 mm to either side of the head's centre.
        Matrix.setIdentityM(eyeView, 0);
        Matrix.translateM(eyeView, 0, type == Type.RIGHT ? -32 : 32, 0, 0);
    }

    public int getType() { return type; }
    public Viewport getViewport() { return viewport; }
    public float[] getEyeView() { return eyeView; }

    public float[] getPerspective(float zNear, float zFar) {
        // The field of view is fixed at 90 degrees here, where the library takes it from the
        // headset's parameters.
        Matrix.perspectiveM(perspective, 0, 90, (float) viewport.width / viewport.height, zNear, zFar);
        return perspective;
    }
}
