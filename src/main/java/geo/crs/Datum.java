/*
 * Keeps datum parameters (a name, a location, an ellipsoid and the numbers dX, dY, dZ, rX, rY, rZ
 * and scale) and converts them to and from JSON text. The ten-argument constructor registers each
 * datum in a static cache under its label "name, location". If a label is already cached, the
 * earlier object stays. The no-argument constructor and fromJson do not register anything.
 * toString writes the ellipsoid only by name, and fromJson resolves that name again through
 * Ellipsoid.loadEllipsoid. loadDatumList builds many datums from an asset array under crs/gcs,
 * whose lowercase keys differ from the toString keys.
 */
package geo.crs;

import android.content.Context;

import app.prefs.AppLog;

import assets.DocumentWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Datum implements Serializable {

    /**
     * Raw-typed map from getLabel() to Datum, so readers must cast. Only the ten-argument
     * constructor adds to it, and it never replaces an existing label.
     */
    public final static LinkedHashMap cache = new LinkedHashMap<String, Datum>();
    public static Datum defaultDatum;

    public String name;
    public Ellipsoid ellipsoid;
    public String location;

    /**
     * All seven parameters start at zero. A datum from the no-argument constructor keeps 0.0 for
     * them, as does one from fromJson when keys are absent or parsing stops early.
     */
    public double
            dX = 0.0,
            dY = 0.0,
            dZ = 0.0,
            rX = 0.0,
            rY = 0.0,
            rZ = 0.0,
            scale = 0.0;

    /**
     * Built on the first call with zero parameters on Ellipsoid.wgs84. If the label "WGS 84,
     * World" is already cached, the cache keeps that earlier datum while this method returns the
     * new one.
     */
    public static Datum getDefault() {
        if(defaultDatum == null) {
            defaultDatum = new Datum("WGS 84", "World", Ellipsoid.wgs84, 0, 0, 0, 0, 0, 0, 0);
        }
        return defaultDatum;
    }

    public Datum() {}

    /**
     * Name and location must be set before the cache check because getLabel reads both. With name
     * "WGS 84" and location "World", the key is "WGS 84, World".
     */
    public Datum(String name, String location, Ellipsoid ellipsoid, double dX, double dY, double dZ, double rX, double rY, double rZ, double scale) {
        setName(name);
        setEllipsoid(ellipsoid);
        setDX(dX);
        setDY(dY);
        setDZ(dZ);
        setRX(rX);
        setRY(rY);
        setRZ(rZ);
        setScale(scale);
        setLocation(location);
        if (!cache.containsKey(getLabel())) {
            cache.put(getLabel(), this);
        }
    }

    /**
     * Compares labels only, so datums with equal name and location but different parameters count
     * as the same. A null argument throws NullPointerException.
     */
    public boolean sameAs(Datum d) {
        return getLabel().contentEquals(d.getLabel());
    }
    public String getLabel() {
        return getName() + ", " + getLocation();
    }
    public Ellipsoid getEllipsoid() {
        return this.ellipsoid;
    }
    public String getLocation() {
        return this.location;
    }
    public String getName() {
        return this.name;
    }
    public double getScale() {
        return this.scale;
    }
    public double getDX() {
        return dX;
    }
    public double getDY() {
        return dY;
    }
    public double getDZ() {
        return dZ;
    }
    public double getRX() {
        return rX;
    }
    public double getRY() {
        return rY;
    }
    public double getRZ() {
        return rZ;
    }

    public void setEllipsoid(Ellipsoid e) {
        this.ellipsoid = e;
    }
    public void setLocation(String l) {
        this.location = l;
    }
    public void setName(String n) {
        this.name = n;
    }
    public void setScale(double s) {
        this.scale = s;
    }
    public void setDX(double d) {
        this.dX = d;
    }
    public void setDY(double d) {
        this.dY = d;
    }
    public void setDZ(double d) {
        this.dZ = d;
    }
    public void setRX(double r) {
        this.rX = r;
    }
    public void setRY(double r) {
        this.rY = r;
    }
    public void setRZ(double r) {
        this.rZ = r;
    }


    /**
     * Never returns null. On a JSONException the warning is logged, fields read before the failure
     * keep their values, and the rest stay at their defaults.
     */
    public static Datum fromJson(String jsonString, Context context) {
        Datum datum = new Datum();
        try {
            JSONObject json = new JSONObject(jsonString);
            datum.setName(json.getString("name"));
            datum.setLocation(json.getString("location"));
            // The value is first used as a registry key or asset file name. It is parsed as a full
            // ellipsoid JSON object only when that lookup gives null.
            Ellipsoid ellipsoid = Ellipsoid.loadEllipsoid(json.getString("ellipsoid"), context);
            if(ellipsoid == null) {
                ellipsoid = Ellipsoid.fromJson(json.getString("ellipsoid"));
            }
            datum.setEllipsoid(ellipsoid);
            // dX, dY and dZ are required; a missing one throws and skips every later field. The
            // rotations and scale below are optional and stay 0.0 when absent.
            datum.setDX(Double.parseDouble(json.getString("dX")));
            datum.setDY(Double.parseDouble(json.getString("dY")));
            datum.setDZ(Double.parseDouble(json.getString("dZ")));
            if(json.has("rX")) {
                datum.setRX(Double.parseDouble(json.getString("rX")));
            }
            if(json.has("rY")) {
                datum.setRY(Double.parseDouble(json.getString("rY")));
            }
            if(json.has("rZ")) {
                datum.setRZ(Double.parseDouble(json.getString("rZ")));
            }
            if(json.has("scale")) {
                datum.setScale(Double.parseDouble(json.getString("scale")));
            }
        } catch (JSONException e) {
            AppLog.logWarning("_datum_fromString", e.getMessage());
        }
        return datum;
    }

    public static String[] listCrsCodes(Context context, boolean isProjected) {
        return DocumentWriter.listFiles(isProjected?"crs/pcs":"crs/gcs", context);
    }

    /**
     * Returns null when the file cannot be read, holds an empty array, or has any entry that fails
     * to parse. Each entry enters the cache if its label is new, and entries added before a
     * failure stay cached even though the list is dropped.
     */
    public static List loadDatumList(String filename, Context context) {
        List list = new ArrayList<Datum>();
        Ellipsoid ellipsoid;
        String name;
        String location;
        double dx, dy, dz,
                rx, ry, rz, scale;
        JSONArray jsonArray = DocumentWriter.readJsonArray("crs/gcs/" + filename, context);
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optional parameters default to 0 for each entry
                    rx = 0; ry = 0; rz = 0; scale = 0;
                    JSONObject entry = new JSONObject(jsonArray.getString(i));
                    name = entry.getString("datum");
                    location = entry.getString("location");
                    dx = Double.parseDouble(entry.getString("dx"));
                    dy = Double.parseDouble(entry.getString("dy"));
                    dz = Double.parseDouble(entry.getString("dz"));
                    if(entry.has("rx")) rx = Double.parseDouble(entry.getString("rx"));
                    if(entry.has("ry")) ry = Double.parseDouble(entry.getString("ry"));
                    if(entry.has("rz")) rz = Double.parseDouble(entry.getString("rz"));
                    if(entry.has("scale")) scale = Double.parseDouble(entry.getString("scale"));
                    // There is no fallback here: if loadEllipsoid finds nothing, the datum gets a
                    // null ellipsoid.
                    ellipsoid = Ellipsoid.loadEllipsoid(entry.getString("ellipsoid"), context);
                    list.add(new Datum(name,location, ellipsoid, dx, dy, dz, rx, ry, rz, scale));
                }
            } catch (JSONException e) {
                AppLog.logWarning("_datum_locallist", e.getMessage());
                list = null;
            }
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Writes the ellipsoid as its name, or as an empty string when it is null, which fromJson
     * later resolves again through loadEllipsoid.
     */
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            json.put("location", getLocation());
            json.put("ellipsoid", getEllipsoid()== null? "" : getEllipsoid().getName());
            json.put("dX", getDX());
            json.put("dY", getDY());
            json.put("dZ", getDZ());
            json.put("rX", getRX());
            json.put("rY", getRY());
            json.put("rZ", getRZ());
            json.put("scale", getScale());
        } catch (JSONException e) {
            AppLog.logWarning("_datum_toString", e.getMessage());
        }
        return json.toString();
    }
}
