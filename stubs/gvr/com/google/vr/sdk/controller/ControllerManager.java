// Stand-in for the Google VR SDK's ControllerManager: owns the one controller and tells the
// listener that the controller service is ready when it starts.
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager {
    public interface EventListener {
        void onApiStatusChanged(int status);
        void onRecentered();
    }

    public static final int API_STATUS_OK = 0;

    private final EventListener listener;
    private final Controller controller = new Controller();

    public ControllerManager(Context context, EventListener listener) { this.listener = listener; }

    public Controller getController() { return controller; }

    /**
     * Reports OK at once here, while the library reports the status once its service connects.
     */
    public void start() { listener.onApiStatusChanged(API_STATUS_OK); }

    public void stop() { }
}
