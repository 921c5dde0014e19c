/*
 * Holds a texture's file name and an optional VideoTexture, on which LeptonRenderer.frame calls
 * setVideoTexture each frame.
 */
package com.brivorio.android.lepton;

/**
 * A material's texture: its image file, and the video that plays on it instead, if any.
 */
public class LeptonTexture {
    public String file;
    public VideoTexture videoTexture = null;

    public LeptonTexture(String file) {
        this.file = file;
    }
}
