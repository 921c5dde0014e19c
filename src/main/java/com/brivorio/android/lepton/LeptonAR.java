/*
 * A callback contract that tells an AR session when an animation begins and when it ends.
 */
package com.brivorio.android.lepton;

/**
 * An AR camera session (Tango or ARCore) that wants to know when an animation runs. Nothing in
 * this project starts one; Lepton.tango and Lepton.arcore stay null without it.
 */
public interface LeptonAR
{
   void animationStarted();
   void animationEnded();
}
