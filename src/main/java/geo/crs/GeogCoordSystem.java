/*
 * Pairs a Datum with a prime meridian, an angular unit and an authority code, and names the pair
 * after the datum's label. A static registry maps names to instances; both the datum constructor
 * and register overwrite any earlier entry. toString nests each part's JSON, and fromJson hands
 * each part back to that type's own fromJson.
 */
package geo.crs;

import android.content.Context;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GeogCoordSystem extends CoordinateSystem implements Serializable {

    public static final LinkedHashMap registry = new LinkedHashMap<String, GeogCoordSystem>();
    public static GeogCoordSystem defaultInstance;

    public String name;
    public Datum datum;
    /**
     * Every instance starts with Greenwich at 0, a degree factor of π/180 and EPSG:4326, whatever
     * its datum. fromJson replaces these.
     */
    public PrimeMeridian primeMeridian = new PrimeMeridian("Greenwich", 0D);
    public Unit unit = new Unit("Degree", 0.0174532925199433D);
    public KeyValuePair authority = new KeyValuePair("EPSG", "4326");

    public GeogCoordSystem() {}
    /**
     * The name is the datum label, for example "WGS 84, World".
     */
    public GeogCoordSystem(Datum datum) {
        setName(datum.getLabel());
        setDatum(datum);
        setAuthority(authority);
        registry.put(this.getName(), this);
    }

    public static GeogCoordSystem getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new GeogCoordSystem(Datum.getDefault());
        }
        return defaultInstance;
    }
    public static void register(GeogCoordSystem gcs) {
        registry.put(gcs.getName(), gcs);
    }
    public static GeogCoordSystem lookup(String name) {
        return (GeogCoordSystem)registry.get(name);
    }

    /**
     * The name comes from the parsed datum's label, not from any "name" key. On a JSONException,
     * parts not yet read keep their defaults, and the result is not registered.
     */
    public static GeogCoordSystem fromJson(String jsonString, Context context) {
        GeogCoordSystem gcs = new GeogCoordSystem();
        try {
            JSONObject json = new JSONObject(jsonString);
            Datum datum = Datum.fromJson(json.getString("datum"), context);
            gcs.setName(datum.getLabel());
            gcs.setDatum(datum);
            gcs.setPrimeMeridian(PrimeMeridian.fromJson(json.getString("primeMeridian")));
            gcs.setUnit(Unit.fromJson(json.getString("unit")));
            gcs.setAuthority(KeyValuePair.parse(json.getString("authority")));
        } catch (JSONException ignored) {}
        return gcs;
    }

    /**
     * Compares names, and thus datum labels, only.
     */
    public boolean sameAs(GeogCoordSystem s) {
        return this.getName().contentEquals(s.getName());
    }
    public Datum getDatum() { return datum; }
    public String getName() { return name; }

    public void setAuthority(KeyValuePair authority) {
        this.authority = authority;
    }
    public void setDatum(Datum datum) { this.datum = datum; }
    public void setName(String name) { this.name = name; }
    public void setPrimeMeridian(PrimeMeridian primeMeridian) {
        this.primeMeridian = primeMeridian;
    }
    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("datum", datum);
            json.put("primeMeridian", primeMeridian);
            json.put("unit", unit);
            json.put("authority", authority);
        } catch (JSONException ignored) {}
        return json.toString();
    }

}
