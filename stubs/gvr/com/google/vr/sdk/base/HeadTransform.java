// Stand-in for the Google VR SDK's HeadTransform: the head's pose for a frame (here always at rest).
package com.google.vr.sdk.base;

public class HeadTransform {
}
