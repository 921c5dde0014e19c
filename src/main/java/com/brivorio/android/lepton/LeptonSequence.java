/*
 * Holds an animation sequence of waypoints, each keyed by a parameter p, and uses it to drive one
 * model object's position, pivot, orientation, alpha, UV offset, materials and COLLADA transform
 * values. Sequences come from XML parsing or from a JSON string, and are registered in
 * Lepton.MODEL.sequences under seqID. XML parsing goes through addSequence, then addWaypoint and
 * addFilter, which share static "being parsed" state and must be called in that order. Playback
 * enters through setSequenceP/setCurrentP (by number) or setSequenceID/setCurrentID (by waypoint
 * ID). Both reach setCurrentWP, which copies or linearly interpolates the masked waypoint fields,
 * and applyState then pushes them to the object and publishes UI globals.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Animation sequence: set of waypoints.
 */
public class LeptonSequence {

    private static String TAG = "Lepton";

    /**
     * Bit flags tested against a waypoint's mask; each selects a group of fields that setCurrentWP
     * copies or interpolates and applyState pushes to the object. WP_COLLADA only acts while
     * Lepton.MODEL.COLLADA is set.
     */
    public final static int
        WP_POSITION = 0x01,
        WP_PIVOT = 0x02,
        WP_ORIENTATION = 0x04,
        WP_ALPHA = 0x08,
        WP_SWAP_MAT = 0x20,
        WP_FILTER_MAT = 0x10,
        WP_UVOFFSET = 0x40,
        WP_COLLADA = 0x80;

    /**
     * Set after the first missing-object error is logged, so applyState logs it at most once per
     * sequence; nothing resets it.
     */
    boolean
        NO_OBJECT_ERROR = false;

    /**
     * seqID also names the UI globals "<seqID>" and "<seqID>_p". currentID is the wpID of the
     * waypoint the state was taken from without interpolation, or null between two waypoints.
     */
    public String
        seqID, // Sequence ID
        objectID, //ID of the (main) object that this sequence affects
        targetName,
        valueID,
        mat,
        swap,
        currentID;

    /**
     * COLLADA values of the current state; allocated with four entries only by the XML constructor
     * when COLLADA is on.
     */
    public float[]
        value;

    public Waypoint[]
        wp;

    /**
     * COLLADA transform of the object that this sequence writes to; once applyState finds or
     * creates it, it is not looked up again.
     */
    public ColladaTransform
        target;

    /**
     * Index 0 is never filled, because this sequence plays track 0 itself; the other entries stay
     * null until looked up by name.
     */
    public LeptonSequence[]
        track;// Sub-tracks of the sequence. For now, all tracks have the same
                // set
    //of waypoints and length

    public FilterMaterial
        currentFilterMaterial;

    /**
     * During XML parsing, length is the next free slot in wp and maxLength is its capacity. numWPs
     * is the count that lookups use. targetIndex and targetCount give the slice of target.vector
     * that is written, and mask is the mask of the current waypoint.
     */
    public int
        length,      // Number of waypoints
        numTracks,       // Number of tracks
        maxLength,
        targetCount,
        targetIndex,
        mask,
        numWPs;

    public float
        alpha, // Current overall object alpha
        x, y, z, // Current object position
        theta, phi, psi, // Current object orientation
        pivX, pivY, pivZ, // Current pivot position
        du, dv,          // Current UV offset
        duration,
        currentP;

    /**
     * Only one sequence and one waypoint are under construction at a time; addWaypoint and
     * addFilter write into these.
     */
    private static LeptonSequence
        parsedSequence;
    private static Waypoint
        parsedWaypoint;
    /**
     * Scratch angles shared by every sequence for shortest-path interpolation, so results are read
     * straight after the call.
     */
    private static LeptonView.EulerAngles
        out = new LeptonView.EulerAngles();

	/**
	 * Builds an empty sequence from an XML element. wp gets "length" slots, and addWaypoint fills
	 * them later, so that attribute must be at least the number of waypoint elements.
	 */
	public LeptonSequence(Attributes atts) {
		
		seqID = LeptonModel.getStringValue(atts, "id", null).replace(" ", "_"); // ID
		objectID = LeptonModel.getStringValue(atts, "object", null); // ID
		length = 0;
        maxLength = LeptonModel.getIntValue(atts, "length", 0);
		numTracks = LeptonModel.getIntValue(atts, "num-tracks", 1);
        // Sub-track entries start null and are resolved lazily in setCurrentP and setCurrentID.
        if (numTracks > 1) {
            track = new LeptonSequence[numTracks];
            for (int j = 0; j < numTracks; j++) {
                track[j] = null;
            }
        } else {
            track = null;
        }
        wp = maxLength > 0 ? new Waypoint[maxLength] : null;
        // Sentinel far below any expected p, until the first setCurrentWP replaces it.
        currentP = -10000000;
		currentID = null;
		
		mask = 0;
		x = y = z = 0F;
		theta = phi = psi = 0F;
		pivX = pivY = pivZ = 0F;
        alpha = 1.0F;
        du = dv = 0F;
		mat = null;
		swap = null;

        // The COLLADA fields are only set up for COLLADA models; otherwise value stays null.
        if (Lepton.MODEL.COLLADA) {
            duration = LeptonModel.getFloatValue(atts, "duration", 1F);
            targetName = "";
            valueID = "";
            value = new float[4];
        }
	}

    /**
     * Builds a complete sequence from JSON, waypoints included, so numWPs equals maxLength here.
     * It always has a single track. Any parsing exception is logged and rethrown to the caller.
     */
    public LeptonSequence(JSONObject json) throws Exception {
        JSONArray waypoints;
        try {
            seqID = ((String) json.get("id")).replace(" ", "_");
            objectID = (String) json.get("object");
            if (objectID != null) {
                objectID = objectID.replace(" ", "_");
            }

            waypoints = json.getJSONArray("waypoint");
            if (waypoints != null) {
                numWPs = maxLength = waypoints.length();
                wp = new Waypoint[maxLength];

                for (int i = 0; i < maxLength; i++) {
                    wp[i] = new Waypoint(waypoints.getJSONObject(i));
                }
            } else {
                maxLength = 0;
            }

            numTracks = 1;
            currentP = -10000000;
            currentID = null;

            mask = 0;
            x = y = z = 0F;
            theta = phi = psi = 0F;
            pivX = pivY = pivZ = 0F;
            alpha = 1.0F;
            du = dv = 0F;
            mat = null;
            swap = null;
        } catch (Exception exc) {
            Log.e(TAG, "Exception on parsing JSON sequence");
            exc.printStackTrace(System.out);
            throw exc;
        }
    }
	/**
	 * Starts a new parsed sequence and registers it at once; an existing sequence with the same ID
	 * is replaced.
	 */
	public static void addSequence(Attributes atts) {
		parsedSequence = new LeptonSequence(atts);
		Lepton.MODEL.sequences.put(parsedSequence.seqID, parsedSequence);
	}

    /**
     * A redefined ID is reported to the UI console, with the message escaped by JSONObject.quote,
     * but the new sequence still replaces the old one. Parse errors are only printed, so invalid
     * JSON adds nothing.
     */
    public static void addSequenceFromUI(String jsonStr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
            LeptonSequence newSeq = new LeptonSequence(json);

            if (Lepton.MODEL.sequences.get(newSeq.seqID) != null) {
                String s = "console.error(" + JSONObject.quote("addSequence: sequence " + newSeq.seqID + " redefined") + ")";
                UI.execute(s);
            }

            if (newSeq != null) {
                Lepton.MODEL.sequences.put(newSeq.seqID, newSeq);
                Log.d(TAG, "Sequence added " + newSeq.seqID);
            }
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        }
    }
	
	/**
	 * Appends to the sequence most recently started by addSequence. A nonzero UV offset sets
	 * noFakeAlphas on the target object, if that object is already loaded.
	 */
	public static void addWaypoint(Attributes atts) {
		parsedWaypoint = new Waypoint(atts);
		parsedSequence.wp[parsedSequence.length++] = parsedWaypoint;
        parsedSequence.numWPs = parsedSequence.length;

        if ((parsedWaypoint.du != 0 || parsedWaypoint.dv != 0) && parsedSequence.objectID != null) {
            LeptonObject obj = Lepton.MODEL.objects.get(parsedSequence.objectID);
            if (obj != null) {
                obj.noFakeAlphas = true;
            }
        }

	}
	
	/**
	 * Attaches the filter to the waypoint most recently added by addWaypoint.
	 */
	public static void addFilter(Attributes atts) {
		parsedWaypoint.filterMaterial = new FilterMaterial(atts);
	}
	
	/**
	 * Unknown sequence names are printed to stderr and ignored.
	 */
	public static void setSequenceID(String name, String id) {
		LeptonSequence seq = Lepton.MODEL.sequences.get(name);
		
		if (seq == null) {
			System.err.println("Invalid sequence name in setSequenceID: " + name);
		} else {
			seq.setCurrentID(id);
		}
	}

    /**
     * Scans for the first waypoint whose wpID matches and jumps to it without interpolation, at
     * that waypoint's p. Sub-tracks are moved to the same index, not matched by their own IDs.
     * Returns false, leaving the state unchanged, when nothing matches or there are no waypoints.
     */
    public boolean setCurrentID(String wpID) {
        boolean found = false;
        if (numWPs == 0) {
            return found;
        }

        for (int i = 0; i < numWPs; i++) {
            if (wp[i].wpID != null && wp[i].wpID.equals(wpID)) {
                setCurrentWP(i, i, wp[i].p);

                if (numTracks > 1) {
                    for (int j = 1; j < numTracks; j++) {
                        if (track[j] == null) {
                            String trackName = seqID + "_Track_" + j;
                            track[j] = Lepton.MODEL.sequences.get(trackName);
                        }
                        if (track[j] != null) track[j].setCurrentWP(i, i, wp[i].p);
                    }
                }
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * name may list several sequences separated by commas, and each is set to the same P. For
     * "a,b" with P "0.5", both get 0.5. An unknown name stops the rest of the list, while a bad P
     * is reported and the loop goes on.
     */
    public static void setSequenceP(String name, String P) {
        String[] seqIDs = name.split(",");

        for (int j = 0; j < seqIDs.length; j++) {
            String id = seqIDs[j];
            LeptonSequence seq = Lepton.MODEL.sequences.get(id);

            if (seq == null) {
                System.err.println("Invalid sequence name in setSequenceP: " + id);
                break;
            }
            try {
                float parm = Float.parseFloat(P);
                seq.setCurrentP(parm);
            } catch (Exception exc) {
                System.err.println("Invalid parameter P=" + P + " in setSequenceP(" + id + ")");
            }
        }
    }

    /**
     * Expects waypoints sorted by ascending p. For p values 0..39 and p=10.5, mid goes 19, 9, 14,
     * 11, 10 and stops when mid equals lo, returning 10. The caller's loop then advances to 11.
     */
    private int binarySearch(int lo, int hi, Waypoint[] wp, float p) {
        int mid;
        do {
            mid = (lo + hi) / 2;
            if (mid == lo || p == wp[mid].p) {
                break;
            }

            if (p > wp[mid].p) {
                lo = mid;
            } else {
                hi = mid;
            }
        } while (hi > lo);
        return mid;
    }

    /**
     * Finds the first waypoint whose p is at least the given p, then either takes it alone or
     * interpolates from the one before. For waypoint p values 0, 10, 20 and p=15, index is 2,
     * which is not an exact match, so waypoints 1 and 2 are used. Always returns true when there
     * are waypoints.
     */
    public boolean setCurrentP(float p) {
        boolean found = false;
        if (numWPs == 0) {
            return found;
        }

        int index = 0;

        // The choice depends on the capacity of wp, the search on numWPs. The binary search stops
        // at the waypoint below p; the loop goes on from there.
        if (wp.length >= 32) {
            index = binarySearch(0, numWPs - 1, wp, p);
        }
        while (index < numWPs && p > wp[index].p) {
            index++;
        }

        // An interior index counts as found only on an exact p match. Index 0, meaning p is at or
        // below the first waypoint, and index numWPs, meaning p is past the last, both count as
        // found and clamp to that end waypoint. For example, p=25 with the values above uses
        // waypoint 2.
        if (index != 0 && index < numWPs) {
            if (wp[index].p == p) {
                found = true;
            }
        } else {
            found = true;
        }

        if (index >= numWPs) {
            index = numWPs - 1;
        }

        int index1, index2;
        if (found) {
            index1 = index;
            index2 = index;
        } else {
            index2 = index;
            index1 = index2 - 1;
        }
        setCurrentWP(index1, index2, p);

        // Track 0 is this sequence itself. Tracks 1..numTracks-1 are looked up by the name
        // "<seqID>_Track_<j>" and cached once found; one not defined yet is skipped. They are
        // driven with the same p, or the same indices, so they must have at least as many waypoints.
        if (numTracks > 1) {
            for (int j = 1; j < numTracks; j++) {
                if (track[j] == null) {
                    String trackName = seqID + "_Track_" + j;
                    track[j] = Lepton.MODEL.sequences.get(trackName);
                    if (track[j] != null) {
                        Log.d(TAG, "Sequence track " + trackName + " found");
                    }
                }
                if (track[j] != null) track[j].setCurrentP(p);
            }
        }

        return true;
    }

	/**
	 * Copies the fields selected by wp[index1]'s mask, then, when interpolating, adds the fraction
	 * of the difference to wp[index2]. Fields outside wp[index1]'s mask are ignored even if
	 * wp[index2] sets them. Equal indices, or two waypoints with the same p, are treated as found,
	 * which also avoids dividing by zero below.
	 */
	public boolean setCurrentWP(int index1, int index2, float p) {
		float p1, p2;
		p1 = wp[index1].p;
		p2 = wp[index2].p;
		
		boolean found;
		if (index1 != index2 && p1 != p2) {
			found = false;
		} else {
			found = true;
		}
		
		if (found) {
			currentID = wp[index1].wpID;
		} else {
			currentID = null;
		}
		currentP = p;

        int msk = wp[index1].mask;
        mask = msk;

        if (Lepton.MODEL.COLLADA && (msk&WP_COLLADA) != 0) {
            targetName = wp[index1].targetName;
            valueID = wp[index1].valueID;

            // Copies as many entries as the waypoint holds, so value must have room for them.
            for (int j = 0; j < wp[index1].value.length; j++) {
                value[j] = wp[index1].value[j];
            }
        }

		if ((msk&WP_POSITION) != 0) {
			x = wp[index1].x; 
			y = wp[index1].y; 
			z = wp[index1].z;
		}
		
		if ((msk&WP_ORIENTATION) != 0) {
			theta = wp[index1].theta;
			phi = wp[index1].phi;
			psi = wp[index1].psi;
		}
		
		if ((msk&WP_PIVOT) != 0) {
			pivX = wp[index1].pivX; 
			pivY = wp[index1].pivY; 
			pivZ = wp[index1].pivZ;
		}

        if ((msk&WP_UVOFFSET) != 0) {
            du = wp[index1].du; 
            dv = wp[index1].dv;
        }

		if ((msk&WP_ALPHA) != 0) {
			alpha = wp[index1].alpha;
		}
		
        // Material swaps are applied here straight to the named material, and they switch at
        // wp[index1] without interpolation.
        if ((msk&WP_SWAP_MAT) != 0) {
        	mat = wp[index1].mat;
        	swap = wp[index1].swap;
            if (mat != null && swap != null) {
            	LeptonMaterial material = Lepton.MODEL.materialsByName.get(mat);
            	if (material != null) {
					material.setSwap(swap);
				} else {
					Log.e(TAG, "Material " + mat + " used in sequence not found");
				}
            }
        }
		
        // When this bit is set, the waypoint must carry a filterMaterial; it is copied into this
        // sequence's own instance, which is then applied.
        if ((msk&WP_FILTER_MAT) != 0) {
            if (currentFilterMaterial == null) {
                currentFilterMaterial = new FilterMaterial(null);
            }

            FilterMaterial sourceMaterial = wp[index1].filterMaterial;
            sourceMaterial.copyTo(currentFilterMaterial, true);
            currentFilterMaterial.apply();
        }

        if (!found) {
            // Fraction of the way from p1 to p2. For p1=10, p2=20 and currentP=15, dp is 0.5, and
            // x goes from wp[index1].x to halfway toward wp[index2].x.
            float dp = (currentP - wp[index1].p) / (wp[index2].p - wp[index1].p);

            if (Lepton.MODEL.COLLADA && (msk & WP_COLLADA) != 0){
                for (int j = 0; j < wp[index1].value.length; j++){
                    value[j] += ((wp[index2].value[j] - wp[index1].value[j]) * dp);
                }
            }

            if ((msk&WP_POSITION) != 0) {
                x += (wp[index2].x - wp[index1].x) * dp;
                y += (wp[index2].y - wp[index1].y) * dp;
                z += (wp[index2].z - wp[index1].z) * dp;
            }

            if ((msk&WP_UVOFFSET) != 0) {
                du += (wp[index2].du - wp[index1].du) * dp;
                dv += (wp[index2].dv - wp[index1].dv) * dp;
            }
			
            if ((msk&WP_ORIENTATION) != 0) {
				float dth = wp[index2].theta - wp[index1].theta;
				float dph = wp[index2].phi - wp[index1].phi;
				float dps = wp[index2].psi - wp[index1].psi;
        	
				// When only one angle changes, that angle is interpolated linearly. Otherwise the
				// camera's shortest-path rotation replaces all three angles, with theta negated on
				// the way in and on the way out.
				if (dph == 0.0 && dps == 0.0) {
					theta += dp * dth;
				} else if (dth == 0.0 && dps == 0.0) {
					phi += dp * dph;
				} else if (dth == 0.0 && dph == 0.0) {
					psi += dp * dps;
				} else { // shortest path rotation
					LeptonView.CAMERA.interpolateByMinAngle(out, -wp[index1].theta, wp[index1].phi, wp[index1].psi, -wp[index2].theta, wp[index2].phi, wp[index2].psi, dp);
					theta = -out.th;
					phi = out.ph;
					psi = out.ps;
				}
			}
		
			if ((msk&WP_PIVOT) != 0) {
				pivX += (wp[index2].pivX - wp[index1].pivX) * dp;
				pivY += (wp[index2].pivY - wp[index1].pivY) * dp;
				pivZ += (wp[index2].pivZ - wp[index1].pivZ) * dp;
			}
		
			if ((msk&WP_ALPHA) != 0) {
				alpha += (wp[index2].alpha - wp[index1].alpha) * dp;
			}
			
	        if ((msk&WP_FILTER_MAT) != 0) {
	            if (currentFilterMaterial == null) {
	                currentFilterMaterial = new FilterMaterial(null);
	            }
	            currentFilterMaterial.interpolate(dp, wp[index1].filterMaterial, wp[index2].filterMaterial);
	            currentFilterMaterial.apply();
	        }
		}

		applyState();
		return true;
	}
	
	/**
	 * Publishes "<seqID>" as currentID, or "" when between waypoints, before checking the object,
	 * so that global is updated even when no object is found. It then publishes "<seqID>_p" and
	 * pushes the masked fields to the object, marking it dirty.
	 */
	private void applyState() {
        LeptonObject obj = null;

        if (objectID != null) {
            obj = Lepton.MODEL.objects.get(objectID);
        }

        if (currentID != null) {
            UI.setGlobalVar(seqID, currentID, false);
        
        }
        else {
            UI.setGlobalVar(seqID, "", false);
        }

        
        if (obj == null) {
            if (!NO_OBJECT_ERROR) {
                Log.e(TAG, "No object reference in sequence " + seqID);
            }

            NO_OBJECT_ERROR = true;
            return;
        }

		// Float.toString output is trimmed: "100.0" becomes "100." and then "100", "0.0" becomes
		// "0", while "0.5" is kept.
		String idp = seqID + "_p";
		String value = "" + currentP;
		int len = value.length();

        // Remove trailing zeros from float (e.g. if it has been computed)
        while (value.charAt(len - 1) == '0') {
            len--;
		}

        // Take care of "100.00"
        if (value.charAt(len - 1) == '.') {
            len--;
		}
        value = value.substring(0, len);
		
        UI.setGlobalVar(idp, value, false);

        int msk = this.mask;
        
        // The target transform is found by matching its sid to targetName. A valueID of X, Y, Z or
        // ANGLE selects one component, 0 to 3, while " " selects three components starting at 0.
        // Any other valueID is logged and leaves targetIndex and targetCount as they were.
        if (Lepton.MODEL.COLLADA && (msk&WP_COLLADA) != 0 && obj.transforms != null) {

            // Find transformation that should be animated
            if (target == null) {
                ArrayList<ColladaTransform> transforms = obj.transforms;
                for (int j = 0; j < transforms.size(); j++) {
                    ColladaTransform c = transforms.get(j);

                    if (c.sid.equals(targetName)) { // found the right transform
                        target = c;
						targetCount = 1;

                        if (this.valueID.equals("X")) {
                            targetIndex = 0;
                        } else if (this.valueID.equals("Y")) {
                            targetIndex = 1;
                        } else if (this.valueID.equals("Z")) {
                            targetIndex = 2;
                        } else if (this.valueID.equals("ANGLE")) {
                            targetIndex = 3;
                        } else if (this.valueID.equals(" ")) {
                            targetIndex = 0;
                            targetCount = 3;
                        } else {
                            Log.e(TAG, "***** Error: Invalid value ID " + this.valueID + " in the sequence " + this.seqID);
                        }

                        obj.dirty = true;
                        break;
                    }
                }
            }

            // A missing "scale" transform is created as an identity scale and appended to the
            // object's transforms, then cached as target.
            if (target == null && targetName.equals("scale")) {
                Log.w(TAG, "Scale not found");
                ColladaTransform c = new ColladaTransform("scale");
                c.sid = "scale";
                c.loadVector("1.0 1.0 1.0");
                targetCount = 1;

                if (this.valueID.equals("X")) {
                    targetIndex = 0;
                } else if (this.valueID.equals("Y")) {
                    targetIndex = 1;
                } else if (this.valueID.equals("Z")) {
                    targetIndex = 2;
                } else if (this.valueID.equals(" ")) {
                    targetIndex = 0;
                    targetCount = 3;
                }

                target = c;

                obj.transforms.add(c);
                Log.w(TAG, "Sequence " + seqID + ". Target scale of object " + obj.objID + " not found. Scale transform added");
            }

            // Writes value[0..targetCount-1] into target.vector from targetIndex on; for valueID
            // "Y", vector[1] gets value[0].
            if (target != null) {
                for (int j = 0; j < this.targetCount; j++) {
                    target.vector[this.targetIndex + j] = this.value[j];
                }
            
                obj.dirty = true;
            } else {
                Log.e(TAG, "***** Target " + this.targetName + " of object " + obj.objID + " not found");
            }
        }

        if ((msk&WP_POSITION) != 0) {
            obj.x = this.x;
            obj.y = this.y;
            obj.z = this.z;
            obj.dirty = true;
        }

        if ((msk&WP_PIVOT) != 0) {
            obj.pivX = this.pivX;
            obj.pivY = this.pivY;
            obj.pivZ = this.pivZ;
            obj.dirty = true;
        }

        if ((msk&WP_ORIENTATION) != 0) {
            obj.theta = this.theta;
            obj.phi = this.phi;
            obj.psi = this.psi;
            obj.dirty = true;
        }

        // An object alpha of -1 is left untouched by sequences.
        if ((msk&WP_ALPHA) != 0 && obj.alpha != -1) {
            obj.alpha = this.alpha;
            obj.dirty = true;
        }

        // UV offsets are written without marking the object dirty.
        if ((msk&WP_UVOFFSET) != 0) {
            obj.du = this.du;
            obj.dv = this.dv;
        }
	}
}
