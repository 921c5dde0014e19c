/*
 * Keeps a registry of images placed in VR and picks them with the controller beam. addVRImage
 * stores an image under its id, addVRSensor attaches a u, v rectangle to an image already stored,
 * and deleteAllVRImages empties the registry. pointingToSensor meets the beam with each image's
 * plane, keeps the nearest hit that lies inside an image, records where it hit and returns the
 * first sensor that contains that point.
 */
package com.brivorio.android.lepton;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An image that the page places in VR: centred at x, y, z in a plane of constant z that faces the
 * viewer, width by height in model units. Its sensors are rectangles in u, v (0..1, v downward).
 */
public class LeptonVRImage {
    /**
     * A repeated id replaces the earlier image together with its sensors.
     */
    public static Hashtable<String, LeptonVRImage> images = new Hashtable<String, LeptonVRImage>();
    public static int commonVBOID = -1;

    public String imageID;
    public String file;
    public float x, y, z, width, height;
    public float[] pointedUV = new float[3]; // u, v, distance along the ray
    public ArrayList<Sensor> sensors = new ArrayList<Sensor>();

    public static class Sensor {
        public LeptonVRImage image;
        public String sensorID;
        public float u0, v0, u1, v1;

        boolean contains(float u, float v) {
            // Edges count as inside; where sensors overlap, the one added first wins.
            return u >= u0 && u <= u1 && v >= v0 && v <= v1;
        }
    }

    public static void addVRImage(String id, String file, float x, float y, float z, float width, float height) {
        LeptonVRImage image = new LeptonVRImage();
        image.imageID = id;
        image.file = file;
        image.x = x;
        image.y = y;
        image.z = z;
        image.width = width;
        image.height = height;
        images.put(id, image);
    }

    public static void addVRSensor(String imageID, String sensorID, float u0, float v0, float u1, float v1) {
        LeptonVRImage image = images.get(imageID);
        // A sensor for an unknown image is dropped.
        if (image == null) return;
        Sensor sensor = new Sensor();
        sensor.image = image;
        sensor.sensorID = sensorID;
        sensor.u0 = u0;
        sensor.v0 = v0;
        sensor.u1 = u1;
        sensor.v1 = v1;
        image.sensors.add(sensor);
    }

    public static void deleteAllVRImages() {
        images.clear();
    }

    /**
     * Meets the ray from "from" through "to" (eye's view) with each image's plane. On the nearest
     * image hit it stores pointedUV and returns the sensor under the point, or null.
     */
    public static Sensor pointingToSensor(float[] from, float[] to) {
        LeptonVRImage hit = null;
        float hitU = 0, hitV = 0, hitDistance = Float.MAX_VALUE;
        float[] dir = new float[3];
        from = LeptonHotspot.toModelSpace(from);
        to = LeptonHotspot.toModelSpace(to);
        MatrUtil.vec3Subtract(dir, to, from);
        // A ray parallel to the planes never meets one.
        if (dir[2] == 0) return null;
        float length = MatrUtil.vec3Length(dir);
        for (LeptonVRImage image : images.values()) {
            // The ray parameter where z reaches the plane, 0 at from and 1 at to: e.g. from z 0,
            // dir z -10 and image z -50 give s 5.
            float s = (image.z - from[2]) / dir[2];
            if (s < 0) continue;
            // u runs from the left edge and v down from the top edge; e.g. x 0, width 100 and a
            // hit at x 25 give u 0.75.
            float u = (from[0] + s * dir[0] - (image.x - image.width / 2)) / image.width;
            float v = ((image.y + image.height / 2) - (from[1] + s * dir[1])) / image.height;
            // Distance in model units, used to keep the nearest image.
            float distance = s * length;
            if (u < 0 || u > 1 || v < 0 || v > 1 || distance >= hitDistance) continue;
            hit = image;
            hitU = u;
            hitV = v;
            hitDistance = distance;
        }
        if (hit == null) return null;
        hit.pointedUV[0] = hitU;
        hit.pointedUV[1] = hitV;
        hit.pointedUV[2] = hitDistance;
        for (Sensor sensor : hit.sensors) {
            if (sensor.contains(hitU, hitV)) return sensor;
        }
        return null;
    }
}
