// Stand-in for the Google VR SDK's Viewport: a rectangle of the screen in pixels.
package com.google.vr.sdk.base;

public class Viewport {
    public int x, y, width, height;
}
