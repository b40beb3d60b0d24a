/*
 * Describes a projected coordinate system by a name, a geographic system, a scale factor, false
 * easting and northing, latitude of origin, unit and authority, and reads lists of them from
 * assets. Three static maps are shared: registry by name, listCache with one parsed list per
 * crs/pcs file, and zoneCache with the zone names per crs/zones file. The six-argument constructor
 * registers a name only once, while register overwrites. Asset entries use snake_case keys, but
 * toString and fromJson use camelCase.
 */
package geo.crs;

import android.content.Context;

import app.prefs.AppLog;

import assets.DocumentWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectedCoordSystem extends CoordinateSystem implements Serializable {

    public static final LinkedHashMap registry = new LinkedHashMap<String, ProjectedCoordSystem>();
    public final static LinkedHashMap zoneCache = new LinkedHashMap<String, List>();
    public static final LinkedHashMap listCache = new LinkedHashMap<String, List>();
    public static ProjectedCoordSystem defaultInstance;

    public String name;
    public GeogCoordSystem gcs;
    /**
     * The defaults 0.9996, 500000, 10000000 and 0 remain for objects from the no-argument or
     * two-argument constructor. They also remain for any fields fromJson never reaches.
     */
    public double
            scaleFactor = 0.9996D,
            falseEasting = 500000D,
            falseNorthing = 1.0E7D,
            latOfOrigin = 0.0D;

    public Unit unit = new Unit("Meter", 1D);
    public KeyValuePair authority = new KeyValuePair("EPSG", "4326");

    public ProjectedCoordSystem() {}

    /**
     * Leaves gcs null. loadDefault sets it afterwards, while entries from loadPcsList keep it
     * null.
     */
    public ProjectedCoordSystem(String name, double scaleFactor, double falseEasting, double falseNorthing, double latOfOrigin, KeyValuePair authority) {
        setName(name);
        setScaleFactor(scaleFactor);
        setFalseEasting(falseEasting);
        setFalseNorthing(falseNorthing);
        setLatOfOrigin(latOfOrigin);
        setUnit(unit);
        setAuthority(authority);
        if (!registry.containsKey(name)) {
            registry.put(name, this);
        }
    }

    /**
     * Does not register the object.
     */
    public ProjectedCoordSystem(String name, GeogCoordSystem gcs) {
        setName(name);
        setGcs(gcs);
    }

    /**
     * The default named "WGS 84" keeps the field defaults and is not registered. It is therefore a
     * different object from the one loadDefault reads from assets.
     */
    public static ProjectedCoordSystem getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new ProjectedCoordSystem("WGS 84", GeogCoordSystem.getDefault());
        }
        return defaultInstance;
    }
    public static void register(ProjectedCoordSystem pcs) {
        registry.put(pcs.getName(), pcs);
    }
    public static ProjectedCoordSystem lookup(String name) {
        return (ProjectedCoordSystem) registry.get(name);
    }

    /**
     * The result is not registered. On a JSONException, fields not yet read keep their defaults.
     */
    public static ProjectedCoordSystem fromJson(String jsonString, Context context) {
        ProjectedCoordSystem pcs = new ProjectedCoordSystem();
        try {
            JSONObject json = new JSONObject(jsonString);
            pcs.setName(json.getString("name"));
            pcs.setGcs(GeogCoordSystem.fromJson(json.getString("gcs"), context));
            pcs.setScaleFactor(Double.parseDouble(json.getString("scaleFactor")));
            pcs.setFalseEasting(Double.parseDouble(json.getString("falseEasting")));
            pcs.setFalseNorthing(Double.parseDouble(json.getString("falseNorthing")));
            pcs.setLatOfOrigin(Double.parseDouble(json.getString("latOfOrigin")));
            pcs.setUnit(Unit.fromJson(json.getString("unit")));
            pcs.setAuthority(KeyValuePair.parse(json.getString("authority")));
        } catch (JSONException ignored) {}
        return pcs;
    }

    /**
     * Uses only the first array entry. The result is stored under the fixed key "default_pcs", and
     * the constructor also registers it under its own name if new, so one object can sit under two
     * keys. A missing file, an empty array or a missing key gives null, and null is not cached, so
     * the next call tries again.
     */
    public static ProjectedCoordSystem loadDefault(Context context)       {
        String key = "default_pcs";
        ProjectedCoordSystem pcs = (ProjectedCoordSystem) registry.get(key);
        if (pcs == null) {
            String label = "WGS 84";
            JSONArray jsonArray = DocumentWriter.readJsonArray("crs/pcs/" + label, context);
            if (jsonArray == null) {
                return null;
            }
            try {
                JSONObject entry = jsonArray.getJSONObject(0);
                String name = entry.getString("name");
                double falseEasting = Double.parseDouble(entry.getString("false_easting"));
                double falseNorthing = Double.parseDouble(entry.getString("false_northing"));
                double scaleFactor = Double.parseDouble(entry.getString("scale_factor"));
                double latOfOrigin = Double.parseDouble(entry.getString("lat_of_origin"));
                String authority = entry.getString("authority");
                pcs = new ProjectedCoordSystem(name, scaleFactor, falseEasting, falseNorthing, latOfOrigin,
                        new KeyValuePair(authority));
                pcs.setGcs(GeogCoordSystem.getDefault());
                registry.put(key, pcs);
            }
            catch (JSONException e) {
                AppLog.logError("p3_err", e.getMessage());
            }
        }
        return pcs;
    }

    /**
     * Returns the cached list object itself, so a caller's changes alter the cache. A missing file
     * yields a new empty list that is not cached and is re-read next time. Otherwise the list is
     * cached even when some entries were skipped, because each entry's failure is caught on its
     * own.
     */
    public static List loadPcsList(String datumName, Context context)      {
        List list = (List) listCache.get(datumName);
        if (list == null) {
            list = new ArrayList<ProjectedCoordSystem>();
            JSONArray jsonArray = DocumentWriter.readJsonArray("crs/pcs/" + datumName, context);
            if (jsonArray == null) return list;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    double falseEasting = Double.parseDouble(jsonObject.getString("false_easting"));
                    double falseNorthing = Double.parseDouble(jsonObject.getString("false_northing"));
                    double scaleFactor = Double.parseDouble(jsonObject.getString("scale_factor"));
                    double latOfOrigin = Double.parseDouble(jsonObject.getString("lat_of_origin"));
                    String authority = jsonObject.getString("authority");
                    list.add(new ProjectedCoordSystem(name, scaleFactor, falseEasting, falseNorthing, latOfOrigin,
                            new KeyValuePair(authority)));
                }
                catch (JSONException e) {
                    AppLog.logError("p2_err", e.getMessage());
                }
            }
            listCache.put(datumName, list);
        }
        return list;
    }

    /**
     * Splits the file text on commas without trimming, so "A, B" gives "A" and " B". Any exception
     * is logged and an empty, uncached list is returned, so a later call retries the file.
     */
    public static List loadZones(String zoneName, Context context) {
        List list;
        list = (List) zoneCache.get(zoneName);
        if (list == null) {
            list = new ArrayList();
            String filename = "crs/zones/" + zoneName;
            try {
                String[] zones = DocumentWriter.readText(filename, context).split(",");
                Collections.addAll(list, zones);
                zoneCache.put(zoneName, list);
            } catch (Exception e) {
                AppLog.logError("p1_err", e.getMessage());
            }
        }
        return list;
    }

    public double getFalseEasting() {
        return falseEasting;
    }
    public double getFalseNorthing() {
        return falseNorthing;
    }
    public GeogCoordSystem getGcs() { return gcs; }
    public String getName() {
        return this.name;
    }
    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setAuthority(KeyValuePair authority) {
        this.authority = authority;
    }
    public void setFalseEasting(double falseEasting) {
        this.falseEasting = falseEasting;
    }
    public void setFalseNorthing(double falseNorthing) {
        this.falseNorthing = falseNorthing;
    }
    public void setGcs(GeogCoordSystem gcs) { this.gcs = gcs; }
    public void setLatOfOrigin(double latOfOrigin) {
        this.latOfOrigin = latOfOrigin;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /**
     * gcs, unit and authority are written through their own toString.
     */
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("gcs", gcs);
            json.put("scaleFactor", scaleFactor);
            json.put("falseEasting", falseEasting);
            json.put("falseNorthing", falseNorthing);
            json.put("latOfOrigin", latOfOrigin);
            json.put("unit", unit);
            json.put("authority", authority);
        } catch (JSONException ignored) {}
        return json.toString();
    }

}
