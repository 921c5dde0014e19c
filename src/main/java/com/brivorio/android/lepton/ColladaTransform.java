/*
 * Holds one transform element of a COLLADA model: the parser sets type and sid, and loadVector
 * fills vector from the element's text before the transform joins its object's list.
 */
package com.brivorio.android.lepton;

/**
 * One transform of a COLLADA object (translate, rotate or scale) that sequences can drive.
 */
public class ColladaTransform {
    public String type;
    public String sid;
    /**
     * Four slots: fewer numbers leave the later slots at 0, and extra numbers are ignored.
     */
    public float[] vector = new float[4];

    public ColladaTransform(String type) {
        this.type = type;
    }

    /** The space-separated numbers of the text, in order, into vector. */
    public void loadVector(String text) {
        String[] parts = text.trim().split("\\s+");
        for (int i = 0; i < parts.length && i < vector.length; i++) {
            vector[i] = Float.parseFloat(parts[i]);
        }
    }
}
