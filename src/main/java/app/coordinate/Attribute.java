/*
 * Holds one name/value string pair and renders it as a JSON object with the keys "name" and
 * "value", which toString returns as text.
 */
package app.coordinate;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Attribute implements Serializable {

    public String name;
    public String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Builds a new object on each call. A JSONException from put is caught, and the object built
     * up to that point is returned.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("value", value);

        } catch (JSONException e) {
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Attribute() {
    }
}
