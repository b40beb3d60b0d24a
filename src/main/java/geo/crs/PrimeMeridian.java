/*
 * A prime meridian is a name and a longitude, read and written as JSON under the keys "name" and
 * "lon".
 */
package geo.crs;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimeMeridian implements Serializable {

    public String name;
    public double longitude;

    public PrimeMeridian() {}

    public PrimeMeridian(String name, double longitude) {
        setName(name);
        setLongitude(longitude);
    }

    /**
     * Never returns null. On a JSONException, the name stays null or the longitude stays 0,
     * depending on where parsing stopped.
     */
    public static PrimeMeridian fromJson(String jsonString) {
        PrimeMeridian primeMeridian = new PrimeMeridian();
        try {
            JSONObject json = new JSONObject(jsonString);
            primeMeridian.setName(json.getString("name"));
            primeMeridian.setLongitude(Double.parseDouble(json.getString("lon")));
        }
        catch (JSONException ignored) {}
        return primeMeridian;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("lon", longitude);
        } catch (JSONException ignored) {}
        return json.toString();
    }
}
