/*
 * A mutable, serializable holder for one char value.
 */
package app.coordinate;

import java.io.Serializable;

public class CharValue implements Serializable {

    public char value;

    public CharValue(char value) {
        this.value = value;
    }
}
