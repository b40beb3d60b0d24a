/*
 * A unit is a type name and a numeric value, such as "Degree" with π/180 or "Meter" with 1, stored
 * in JSON under "type" and "value".
 */
package geo.crs;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Unit implements Serializable {

    public String type;
    public double value;

    public Unit() {}

    public Unit(String type, double value) {
        setType(type);
        setValue(value);
    }

    /**
     * Never returns null. A JSONException leaves type null or value 0, depending on where parsing
     * stopped.
     */
    public static Unit fromJson(String jsonString) {
        Unit unit = new Unit();
        try {
            JSONObject json = new JSONObject(jsonString);
            unit.setType(json.getString("type"));
            unit.setValue(Double.parseDouble(json.getString("value")));
        } catch (JSONException e) {}
        return unit;
    }

    public void setType(String type) {
        this.type = type;
    }
    public void setValue(double value) {
        this.value = value;
    }

    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("value", value);
        } catch (JSONException ignored) {}
        return json.toString();
    }
}
