/*
 * Carries one colour filter read from a filter element. It blends two filters for positions
 * between waypoints and writes the result into the named material's filter array. Every channel
 * defaults to 1.
 */
package com.brivorio.android.lepton;

import org.xml.sax.Attributes;

/**
 * A colour filter that a waypoint lays on a material: the target material mat and r, g, b, a.
 */
public class FilterMaterial {
    public String mat;
    public float r = 1.0F, g = 1.0F, b = 1.0F, a = 1.0F;

    /** A null element gives an empty filter. */
    public FilterMaterial(Attributes att) {
        if (att == null) return;
        mat = LeptonModel.getStringValue(att, "mat", null);
        r = LeptonModel.getFloatValue(att, "r", 1.0F);
        g = LeptonModel.getFloatValue(att, "g", 1.0F);
        b = LeptonModel.getFloatValue(att, "b", 1.0F);
        a = LeptonModel.getFloatValue(att, "a", 1.0F);
    }

    /**
     * With withTarget false only the colour is copied, so dst keeps its own material name.
     */
    public void copyTo(FilterMaterial dst, boolean withTarget) {
        if (withTarget) dst.mat = mat;
        dst.r = r;
        dst.g = g;
        dst.b = b;
        dst.a = a;
    }

    /** The colour dp of the way from f1 to f2. */
    public void interpolate(float dp, FilterMaterial f1, FilterMaterial f2) {
        // dp 0 gives f1 and dp 1 gives f2; e.g. r going from 0.2 to 1.0 at dp 0.5 gives 0.6. mat
        // is left unchanged.
        r = f1.r + (f2.r - f1.r) * dp;
        g = f1.g + (f2.g - f1.g) * dp;
        b = f1.b + (f2.b - f1.b) * dp;
        a = f1.a + (f2.a - f1.a) * dp;
    }

    /** Sets the target material's filter colour. */
    public void apply() {
        // Does nothing without a target name, or when the current model has no material by that
        // name.
        LeptonMaterial material = mat == null ? null : Lepton.MODEL.materialsByName.get(mat);
        if (material == null) return;
        material.filter[0] = r;
        material.filter[1] = g;
        material.filter[2] = b;
        material.filter[3] = a;
    }
}
