/*
 * Holds one timed step of a script, read either from an XML at element's attributes or from a JSON
 * object. Both readers fill the same fields. Only the JSON form can carry an assign map, which
 * LeptonScript.parseVariableValuePairs fills.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;

import org.xml.sax.Attributes;

import java.io.IOException;
import java.util.Hashtable;

/**
 * One step of a script at time t: a view, a sequence position (wp) or waypoint (seqID), a nested
 * script and assignments. next is the index of the at that the view and sequence run toward.
 */
public class LeptonAt {
    public float t;
    public String view;
    public int next;
    public String sequence;
    public float wp;
    public String seqID;
    public String script;
    /**
     * Stays null unless the JSON object has an assign member, so code that reads it must check for
     * null.
     */
    public Hashtable<String, String> assign = null;

    public LeptonAt(Attributes att) {
        t = LeptonModel.getFloatValue(att, "t", 0.0F);
        view = LeptonModel.getStringValue(att, "view", null);
        // Absent keys leave 0 or null in both forms, e.g. no next gives 0 and no view gives null.
        next = LeptonModel.getIntValue(att, "next", 0);
        sequence = LeptonModel.getStringValue(att, "sequence", null);
        wp = LeptonModel.getFloatValue(att, "wp", 0.0F);
        seqID = LeptonModel.getStringValue(att, "seqID", null);
        script = LeptonModel.getStringValue(att, "script", null);
    }

    public LeptonAt(JsonReader reader) throws IOException {
        reader.beginObject();
        // Unknown keys are skipped with their whole value, nested or not, so the reader stays
        // aligned on the next name.
        while (reader.hasNext()) {
            String name = reader.nextName();
            // JSON numbers are read as double and narrowed to float.
            if (name.equals("t")) t = (float) reader.nextDouble();
            else if (name.equals("view")) view = reader.nextString();
            else if (name.equals("next")) next = reader.nextInt();
            else if (name.equals("sequence")) sequence = reader.nextString();
            else if (name.equals("wp")) wp = (float) reader.nextDouble();
            else if (name.equals("seqID")) seqID = reader.nextString();
            else if (name.equals("script")) script = reader.nextString();
            else if (name.equals("assign")) {
                assign = new Hashtable<String, String>();
                LeptonScript.parseVariableValuePairs(reader, assign);
            } else reader.skipValue();
        }
        // Consumes the closing brace, so the caller's reader ends up positioned after this object.
        reader.endObject();
    }
}
