/*
 * A mutable holder for one int, so an index can be shared and changed by reference.
 */
package app.coordinate;

public class IndexHolder {

    public int value;

    public IndexHolder(int index) {
        setValue(index);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
