// Stand-in for the Google VR SDK's Daydream controller: a run sets the public state fields and
// calls deliverUpdate(), which plays the device's part and hands the update to the listener.
package com.google.vr.sdk.controller;

import android.graphics.PointF;

public class Controller {
    public static class EventListener {
        public void onConnectionStateChanged(int state) { }
        public void onUpdate() { }
    }

    public long timestamp;
    public Orientation orientation = new Orientation();
    public boolean clickButtonState, appButtonState, homeButtonState;
    public boolean volumeUpButtonState, volumeDownButtonState, isTouching;
    public PointF touch = new PointF();

    private EventListener listener;

    public void setEventListener(EventListener listener) { this.listener = listener; }

    /** The fields already hold the device's latest state; nothing to copy. */
    public void update() { }

    public void deliverUpdate() {
        timestamp++;
        if (listener != null) listener.onUpdate();
    }
}
