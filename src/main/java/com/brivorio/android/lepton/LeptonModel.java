/*
 * Parses a model XML file with a SAX handler into hash tables keyed by id, and provides helpers
 * that read typed attributes with defaults. Most elements are handled as they open: each known tag
 * builds its object from the attributes and stores it. Sequence and script tags are handed to
 * static methods of LeptonSequence and LeptonScript. LeptonObject reads Lepton.MODEL while it is
 * constructed, so load installs the new model before parsing starts. Transform elements are
 * finished when they close, once their text is complete.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

/**
 * A product model read from its XML file: views, objects, materials, hotspots, sequences and
 * scripts.
 */
public class LeptonModel {
    private static String TAG = "Lepton";

    public boolean COLLADA = false;
    public float mm = 1.0F; // model units per millimetre
    public int hasDUDV = 0;
    public boolean currentScriptTimeDefined = false;

    /**
     * Hashtable rejects null keys, so an object or hotspot without an id makes put throw, and load
     * treats that as a failed load; views and materials fall back to an empty id instead.
     */
    public Hashtable<String, LeptonSequence> sequences = new Hashtable<String, LeptonSequence>();
    public Hashtable<String, LeptonScript> scripts = new Hashtable<String, LeptonScript>();
    public Hashtable<String, LeptonView> views = new Hashtable<String, LeptonView>();
    public Hashtable<String, LeptonObject> objects = new Hashtable<String, LeptonObject>();
    public Hashtable<String, LeptonMaterial> materialsByName = new Hashtable<String, LeptonMaterial>();
    public Hashtable<String, LeptonHotspot> hotspots = new Hashtable<String, LeptonHotspot>();

    public static String getStringValue(Attributes atts, String name, String def) {
        // An absent attribute gives def; a present one is returned as it is.
        String value = atts.getValue(name);
        return value == null ? def : value;
    }

    public static float getFloatValue(Attributes atts, String name, float def) {
        String value = atts.getValue(name);
        // A present but non-numeric value throws NumberFormatException, which ends the parse and
        // makes load fail.
        return value == null ? def : Float.parseFloat(value);
    }

    public static int getIntValue(Attributes atts, String name, int def) {
        String value = atts.getValue(name);
        return value == null ? def : Integer.parseInt(value);
    }

    /**
     * Loads a model file from APP_DIR, downloading it first when it is not complete. Lepton.MODEL is
     * the new model while it is parsed; when the file can't be read, the model shown stays.
     */
    public static LeptonModel load(String file) {
        // A failed download is not checked here; parsing then fails on the missing file, and load
        // returns null.
        if (!ContentManagerQS.fileExistsAndComplete(file)) ContentManagerQS.download(file);
        LeptonModel shown = Lepton.MODEL;
        LeptonModel model = new LeptonModel();
        // Set before parsing because constructors run by the handler read Lepton.MODEL, e.g.
        // LeptonObject checks COLLADA.
        Lepton.MODEL = model;
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new File(ContentManagerQS.APP_DIR, file), model.new Parser());
        } catch (Exception e) {
            Log.e(TAG, "Model " + file + " not loaded: " + e);
            // The previous model is put back, so the half-built one is never left installed after
            // a failure.
            Lepton.MODEL = shown;
            return null;
        }
        Log.d(TAG, "Model " + file + " loaded: " + model.objects.size() + " objects, " + model.scripts.size() + " scripts");
        return model;
    }

    private class Parser extends DefaultHandler {
        private LeptonObject object;
        private ColladaTransform transform;
        /**
         * Collects the current element's character data; SAX may deliver one text in several
         * chunks.
         */
        private StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Cleared at every opening tag, so at a closing tag it holds only the text since the
            // last tag opened, which for a transform is its numbers.
            text.setLength(0);
            switch (qName) {
                case "model":
                    mm = getFloatValue(atts, "mm", 1.0F);
                    // The model element has to open before any object, because each LeptonObject
                    // reads COLLADA when it is built; parseBoolean is true only for "true" in any
                    // letter case.
                    COLLADA = Boolean.parseBoolean(getStringValue(atts, "collada", "false"));
                    break;
                // A later view with the same id replaces the earlier one.
                case "view": views.put(getStringValue(atts, "id", ""), new LeptonView(atts)); break;
                case "object":
                    object = new LeptonObject(atts);
                    objects.put(object.objID, object);
                    break;
                case "translate": case "rotate": case "scale":
                    transform = new ColladaTransform(qName);
                    // sid falls back to the element name, e.g. "rotate".
                    transform.sid = getStringValue(atts, "sid", qName);
                    break;
                case "material":
                    materialsByName.put(getStringValue(atts, "id", ""), new LeptonMaterial(atts));
                    break;
                case "hotspot":
                    LeptonHotspot hotspot = new LeptonHotspot(atts);
                    hotspots.put(hotspot.hotspotID, hotspot);
                    break;
                case "sequence": LeptonSequence.addSequence(atts); break;
                case "waypoint": LeptonSequence.addWaypoint(atts); break;
                case "filter": LeptonSequence.addFilter(atts); break;
                case "script": LeptonScript.addScript(atts); break;
                case "pre": LeptonScript.addPre(atts); break;
                case "assign": LeptonScript.addAssign(atts); break;
                case "before": LeptonScript.addBefore(atts); break;
                case "at": LeptonScript.addAt(atts); break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (qName.equals("script")) {
                // LeptonScript is told that the script element has closed; the script's child tags
                // were already handled as they opened.
                LeptonScript.endScript();
            } else if (transform != null && qName.equals(transform.type)) {
                transform.loadVector(text.toString());
                // The transform goes to the object opened last, and is dropped if there is none or
                // the model is not COLLADA.
                if (object != null && object.transforms != null) object.transforms.add(transform);
                // Cleared so that later closing tags do not reload the vector.
                transform = null;
            }
        }
    }
}
