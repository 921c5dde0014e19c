/*
 * Holds one waypoint (a parameter p, a position, three angles, a pivot, alpha, a UV offset,
 * material names and a bit mask) read either from XML attributes or from a JSON object. Both
 * constructors flip the sign of z, theta, pivZ and dv as they read them. Both also set the shared
 * Lepton.MODEL.hasDUDV flag when a UV offset is present, so Lepton.MODEL must exist before any
 * Waypoint is built.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Waypoint {
	private static String TAG = "Lepton";
	public String swap;
	public  float p;
	public int mask;
	public float x,y,z,theta,phi,psi,pivX,pivY,pivZ,alpha,du,dv;
	public String mat;
	public String wpID;
	public String targetName;
	public String valueID;
	public float[] value;
	public FilterMaterial filterMaterial;
	/**
	 * XML path: mask is taken as written, with no inference from which attributes are present, and
	 * absent attributes fall back to 0 except alpha, which falls back to 1.
	 */
	public Waypoint(Attributes att) {
		wpID = LeptonModel.getStringValue(att,"id",null);
		p = LeptonModel.getFloatValue(att,"wp",0.0F);
		mask = LeptonModel.getIntValue(att,"mask",0);
		x = LeptonModel.getFloatValue(att,"x",0.0F);
		y = LeptonModel.getFloatValue(att,"y",0.0F);
		z = -LeptonModel.getFloatValue(att,"z",0.0F);
		theta = -LeptonModel.getFloatValue(att,"theta",0.0F);
		phi = LeptonModel.getFloatValue(att,"phi",0.0F);
		psi = LeptonModel.getFloatValue(att,"psi",0.0F);
		pivX = LeptonModel.getFloatValue(att,"pivX",0.0F);
		pivY = LeptonModel.getFloatValue(att,"pivY",0.0F);
		pivZ = -LeptonModel.getFloatValue(att,"pivZ",0.0F);
		alpha = LeptonModel.getFloatValue(att,"alpha",1.0F);
		du = LeptonModel.getFloatValue(att,"du",0.0F);
		dv = -LeptonModel.getFloatValue(att,"dv",0.0F);
		if (du != 0.0F || dv != 0.0F) { // check if we have UV displacement
			Lepton.MODEL.hasDUDV = 1;
		}
		mat = LeptonModel.getStringValue(att,"mat",null);
		swap = LeptonModel.getStringValue(att,"swap",null);
		filterMaterial = null;
		// Only in COLLADA mode, and only when mask equals WP_COLLADA exactly rather than merely
		// containing its bits, are target, valueID and value read; otherwise they stay null.
		if (Lepton.MODEL.COLLADA) {
			if (mask == LeptonSequence.WP_COLLADA) {
				// Material filter
				targetName = LeptonModel.getStringValue(att,"target",null);
				valueID = LeptonModel.getStringValue(att,"valueID",null);
				String valueStr = LeptonModel.getStringValue(att,"value",null);
				// value always holds four floats: missing entries become 0 and extra entries are
				// ignored, e.g. "1 0.5" gives [1, 0.5, 0, 0].
				String[] parts = valueStr.split(" ");
				value = new float[4];
				for (int i=0;i<4;i++) {
					if (i < parts.length) {
						value[i] = Float.parseFloat(parts[i]);
					} else {
						value[i] = 0.0F;
					}
				}
			}
		}
	}
	/**
	 * JSON path: mask is built from the keys that are present. optDouble without a default yields
	 * NaN for a missing key, and NaN survives the float cast and the negation, so each NaN test
	 * both sets the field's bit and resets the field to its default.
	 */
	public Waypoint(JSONObject obj) {
		wpID = (String)obj.opt("id");
		if (wpID == null) {
			// A missing id becomes an empty string, so wpID is never null on this path.
			wpID = "";
		}
		p = (float)obj.optDouble("wp", 0.0);
		mask = 0;
		x = (float)obj.optDouble("x");
		if (!Double.isNaN(x)) {
			mask |= LeptonSequence.WP_POSITION;
		} else {
			x = 0.0F;
		}
		y = (float)obj.optDouble("y");
		if (!Double.isNaN(y)) {
			mask |= LeptonSequence.WP_POSITION;
		} else {
			y = 0.0F;
		}
		z = -(float)obj.optDouble("z");
		if (!Double.isNaN(z)) {
			mask |= LeptonSequence.WP_POSITION;
		} else {
			z = 0.0F;
		}
		theta = -(float)obj.optDouble("theta");
		if (!Double.isNaN(theta)) {
			mask |= LeptonSequence.WP_ORIENTATION;
		} else {
			theta = 0.0F;
		}
		phi = (float)obj.optDouble("phi");
		if (!Double.isNaN(phi)) {
			mask |= LeptonSequence.WP_ORIENTATION;
		} else {
			phi = 0.0F;
		}
		psi = (float)obj.optDouble("psi");
		if (!Double.isNaN(psi)) {
			mask |= LeptonSequence.WP_ORIENTATION;
		} else {
			psi = 0.0F;
		}
		pivX = (float)obj.optDouble("pivX");
		if (!Double.isNaN(pivX)) {
			mask |= LeptonSequence.WP_PIVOT;
		} else {
			pivX = 0.0F;
		}
		pivY = (float)obj.optDouble("pivY");
		if (!Double.isNaN(pivY)) {
			mask |= LeptonSequence.WP_PIVOT;
		} else {
			pivY = 0.0F;
		}
		pivZ = -(float)obj.optDouble("pivZ");
		if (!Double.isNaN(pivZ)) {
			mask |= LeptonSequence.WP_PIVOT;
		} else {
			pivZ = 0.0F;
		}
		alpha = (float)obj.optDouble("alpha");
		if (!Double.isNaN(alpha)) {
			mask |= LeptonSequence.WP_ALPHA;
		} else {
			alpha = 1.0F;
		}
		du = (float)obj.optDouble("du");
		if (!Double.isNaN(du)) {
			mask |= LeptonSequence.WP_UVOFFSET;
		} else {
			du = 0.0F;
		}
		dv = -(float)obj.optDouble("dv");
		if (!Double.isNaN(dv)) {
			mask |= LeptonSequence.WP_UVOFFSET;
		} else {
			dv = 0.0F;
		}
		if ((mask & LeptonSequence.WP_UVOFFSET) != 0) { // check if we have UV displacement
			Lepton.MODEL.hasDUDV = 1;
		}
		mat = (String)obj.opt("mat");
		swap = (String)obj.opt("swap");
		// The swap bit needs both names; either one alone leaves mask unchanged.
		if (mat != null && swap != null) {
			mask |= LeptonSequence.WP_SWAP_MAT;
		}
		// An explicit "mask" key replaces the derived mask entirely, e.g. {"x":1,"mask":0} ends
		// with mask 0 even though x was read.
		mask = obj.optInt("mask", mask);
		Log.d(TAG, "Waypoint " + wpID + " " + p + " xyz=" + x + " " + y + " " + z + " angles=" + theta + " " + phi + " " + psi + " mask=" + mask);
	}
}
