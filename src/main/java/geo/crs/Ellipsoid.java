/*
 * Describes a reference ellipsoid by its semi-major axis a, semi-minor axis b, inverse flattening,
 * eccentricity and squared eccentricity. The four-argument constructor derives whichever of b and
 * the inverse flattening is missing, then computes both eccentricities. It registers the result by
 * name, and the first entry for a name stays. loadEllipsoid checks the registry first, otherwise
 * building an ellipsoid from an asset under crs/ellipsoids. fromJson and toString copy the stored
 * fields without recomputing them.
 */
package geo.crs;

import android.content.Context;

import app.prefs.AppLog;

import assets.DocumentWriter;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Ellipsoid implements Serializable {

    public final static LinkedHashMap registry = new LinkedHashMap<String, Ellipsoid>();
    /**
     * Created when the class loads, which also registers it under "WGS 84". Here b = 6378137 × (1
     * − 1/298.257223563) ≈ 6356752.314.
     */
    public static final Ellipsoid wgs84 = new Ellipsoid("WGS 84", 6378137, null, 298.257223563);

    public String name;
    public double
            semiMajorAxisA = 0,
            semiMinorAxisB = 0,
            eccentricity = 0,
            eccentricity2 = 0,
            inverseFlattening = 0;

    public Ellipsoid() {}

    /**
     * If both b and the inverse flattening are null, the constructor returns at once, leaving name
     * null, every number zero and nothing registered. If both are given, they are kept exactly as
     * passed.
     */
    public Ellipsoid(String name, double semiMajorAxisA, Double semiMinorAxisB, Double inverseFlattening) {
        if(semiMinorAxisB == null && inverseFlattening == null) {
            return;
        }
        // derive whichever of the minor axis and the inverse flattening is missing
        if(semiMinorAxisB == null && inverseFlattening != null) {
            semiMinorAxisB = semiMajorAxisA * (1D - 1D / inverseFlattening);
        }
        if(semiMinorAxisB != null && inverseFlattening == null) {
            // When b equals a, the division is by zero and the inverse flattening becomes
            // Infinity.
            inverseFlattening = 1D / (1D - semiMinorAxisB / semiMajorAxisA);
        }
        // e² = (a² − b²) / a². For the WGS 84 values this is about 0.00669438, giving e ≈
        // 0.0818192.
        double eccentricity2 = (Math.pow(semiMajorAxisA,2) - Math.pow(semiMinorAxisB,2)) / Math.pow(semiMajorAxisA,2);
        double eccentricity = Math.sqrt(eccentricity2);
        setName(name);
        setSemiMajorAxisA(semiMajorAxisA);
        setSemiMinorAxisB(semiMinorAxisB);
        setInverseFlattening(inverseFlattening);
        setEccentricity2(eccentricity2);
        setEccentricity(eccentricity);
        if (!registry.containsKey(name)) {
            registry.put(name, this);
        }
    }

    /**
     * filename is both the registry key and the asset name, but the new ellipsoid registers under
     * the name inside the file. A file whose name differs is therefore re-read on every call.
     * Returns null, after logging, when the file is unreadable or lacks a key.
     */
    public static Ellipsoid loadEllipsoid(String filename, Context context) {
        Ellipsoid ellipsoid = (Ellipsoid) registry.get(filename);
        if (ellipsoid != null) return ellipsoid;
        JSONObject jsonObject = DocumentWriter.readJsonObject("crs/ellipsoids/" + filename, context);
        if(jsonObject != null) {
            try {
                return new Ellipsoid(jsonObject.getString("name"),
                        jsonObject.getDouble("semi_major_axis"),
                        null,
                        jsonObject.getDouble("inverse_flattening"));
            }
            catch (JSONException e) {
                AppLog.logError("_ellipsoid", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads the camelCase keys written by toString. A JSONException is swallowed, so fields after
     * the failing key stay zero, and the result is not registered.
     */
    public static Ellipsoid fromJson(String jsonString) {
        Ellipsoid ellipsoid = new Ellipsoid();
        try {
            JSONObject json = new JSONObject(jsonString);
            ellipsoid.setName(json.getString("name"));
            ellipsoid.setSemiMajorAxisA(Double.parseDouble(json.getString("semiMajorAxisA")));
            ellipsoid.setSemiMinorAxisB(Double.parseDouble(json.getString("semiMinorAxisB")));
            ellipsoid.setEccentricity(Double.parseDouble(json.getString("eccentricity")));
            ellipsoid.setEccentricity2(Double.parseDouble(json.getString("eccentricity2")));
            ellipsoid.setInverseFlattening(Double.parseDouble(json.getString("inverseFlattening")));
        } catch (JSONException ignored) {}
        return ellipsoid;
    }

    public String getName() {
        return name;
    }
    public double getSemiMajorAxisA() {
        return semiMajorAxisA;
    }
    public double getSemiMinorAxisB() {
        return semiMinorAxisB;
    }

    public void setEccentricity(double eccentricity) {
        this.eccentricity = eccentricity;
    }
    public void setEccentricity2(double eccentricity2) {
        this.eccentricity2 = eccentricity2;
    }
    public void setInverseFlattening(double inverseFlattening) {
        this.inverseFlattening = inverseFlattening;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setSemiMajorAxisA(double semiMajorAxisA) {
        this.semiMajorAxisA = semiMajorAxisA;
    }
    public void setSemiMinorAxisB(double semiMinorAxisB) {
        this.semiMinorAxisB = semiMinorAxisB;
    }

    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("semiMajorAxisA", semiMajorAxisA);
            json.put("semiMinorAxisB", semiMinorAxisB);
            json.put("eccentricity", eccentricity);
            json.put("eccentricity2", eccentricity2);
            json.put("inverseFlattening", inverseFlattening);
        } catch (JSONException ignored) {}
        return json.toString();
    }
}
