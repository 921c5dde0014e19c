// Stand-in for the Google VR SDK's GvrView: a plain FrameLayout that keeps the settings it is given
// and plays the headset's part with drawFrame(), which hands one stereo frame to its renderer.
package com.google.vr.sdk.base;

import android.content.Context;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);
        void onDrawEye(Eye eye);
        void onFinishFrame(Viewport viewport);
        void onSurfaceChanged(int width, int height);
        void onSurfaceCreated(EGLConfig config);
        void onRendererShutdown();
    }

    private StereoRenderer renderer;
    private boolean running = false;
    private final Eye left = new Eye(Eye.Type.LEFT), right = new Eye(Eye.Type.RIGHT);

    public GvrView(Context context) { super(context); }

    /**
     * These settings are ignored here, while the library's view applies them to how it renders.
     */
    public void setEGLConfigChooser(int r, int g, int b, int a, int depth, int stencil) { }
    public void setMultisampling(int samples) { }
    public void setDistortionCorrectionEnabled(boolean enabled) { }
    public void setRenderTargetScale(float scale) { }
    public void setNeckModelEnabled(boolean enabled) { }
    public void setTransitionViewEnabled(boolean enabled) { }
    /** No device here reprojects asynchronously. */
    public boolean setAsyncReprojectionEnabled(boolean enabled) { return false; }
    public void setRenderer(StereoRenderer renderer) { this.renderer = renderer; }

    public void onResume() { running = true; }
    public void onPause() { running = false; }
    public void shutdown() {
        running = false;
        if (renderer != null) renderer.onRendererShutdown();
    }

    /** One frame of the headset: new frame, left eye, right eye, finish; nothing while paused. */
    public void drawFrame() {
        if (!running || renderer == null) return;
        // onSurfaceCreated and onSurfaceChanged are never called here, though the library calls
        // them as its surface appears or resizes.
        renderer.onNewFrame(new HeadTransform());
        renderer.onDrawEye(left);
        renderer.onDrawEye(right);
        renderer.onFinishFrame(left.getViewport());
    }
}
