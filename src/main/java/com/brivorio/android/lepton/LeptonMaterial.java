/*
 * Holds a model material: its id, an optional texture made from the texture attribute, a swap
 * target and a four-channel filter colour.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

import org.xml.sax.Attributes;

/**
 * A material of the model: its texture, the material shown in its place (a swap) and the filter
 * colour that a FilterMaterial sets.
 */
public class LeptonMaterial {
    public static float TEXT_BOX_FONT_SCALE = 1.0F;

    public String matID;
    public LeptonTexture texture;
    public LeptonMaterial swap = null;
    /**
     * RGBA values written by FilterMaterial.apply; they start at 1.
     */
    public float[] filter = {1.0F, 1.0F, 1.0F, 1.0F};

    public LeptonMaterial(Attributes att) {
        matID = LeptonModel.getStringValue(att, "id", null);
        String file = LeptonModel.getStringValue(att, "texture", null);
        // Without a texture attribute there is no texture object, and the renderer's video update
        // skips this material.
        texture = file == null ? null : new LeptonTexture(file);
    }

    public static void enableCullFace(boolean enable) {
        if (enable) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        } else {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    /** Shows the material named in place of this one. */
    public void setSwap(String name) {
        // Looked up in the current model; an unknown name sets swap to null, which drops any
        // earlier swap.
        swap = Lepton.MODEL.materialsByName.get(name);
    }
}
