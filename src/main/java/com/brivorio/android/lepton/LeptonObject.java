/*
 * Holds one movable part read from an object element: position, angles, pivot, alpha and, for
 * COLLADA models, a list that the parser fills with transforms. z, theta and pivZ are stored with
 * their sign flipped, e.g. z="5" becomes -5.
 */
package com.brivorio.android.lepton;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * A part of the model that sequences move. Like a Waypoint, z, theta and pivZ are negated.
 */
public class LeptonObject {
    public String objID;
    /**
     * du and dv are not read from the attributes and start at 0.
     */
    public float x, y, z, theta, phi, psi, pivX, pivY, pivZ, alpha, du, dv;
    public boolean dirty = true;
    public boolean noFakeAlphas = false;
    public ArrayList<ColladaTransform> transforms = null; // only in COLLADA models

    public LeptonObject(Attributes att) {
        objID = LeptonModel.getStringValue(att, "id", null);
        x = LeptonModel.getFloatValue(att, "x", 0.0F);
        y = LeptonModel.getFloatValue(att, "y", 0.0F);
        z = -LeptonModel.getFloatValue(att, "z", 0.0F);
        theta = -LeptonModel.getFloatValue(att, "theta", 0.0F);
        phi = LeptonModel.getFloatValue(att, "phi", 0.0F);
        psi = LeptonModel.getFloatValue(att, "psi", 0.0F);
        pivX = LeptonModel.getFloatValue(att, "pivX", 0.0F);
        pivY = LeptonModel.getFloatValue(att, "pivY", 0.0F);
        pivZ = -LeptonModel.getFloatValue(att, "pivZ", 0.0F);
        alpha = LeptonModel.getFloatValue(att, "alpha", 1.0F);
        // Needs Lepton.MODEL set, with its model element already parsed; otherwise COLLADA is
        // still false and transforms stays null.
        if (Lepton.MODEL.COLLADA) transforms = new ArrayList<ColladaTransform>();
    }
}
