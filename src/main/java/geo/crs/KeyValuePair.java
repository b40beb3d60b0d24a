/*
 * Holds a key and a value that toString joins with a colon and the String constructor splits apart
 * again.
 */
package geo.crs;

import java.io.Serializable;

public class KeyValuePair implements Serializable {

    public String key;
    public String value;

    public KeyValuePair(String key, String value) {
        setKey(key);
        setValue(value);
    }

    /**
     * Splits on every colon, so "EPSG:4326" gives key "EPSG" and value "4326". Text after a second
     * colon is dropped, and text with no colon throws ArrayIndexOutOfBoundsException.
     */
    public KeyValuePair(String pair) {
        String[] parts = pair.split(":");
         setKey(parts[0]);
        setValue(parts[1]);
    }
    public static KeyValuePair parse(String pair)  {
        return new KeyValuePair(pair);
    }

    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return getKey() + ":" + getValue();
    }

}
