/*
 * Holds one stored entry's name and text, built by DataLoader.load from a row and shown by
 * SavedAdapter; neither value changes after construction.
 */
package saved;

/**
 * One entry of the DataLoader store: a name and its text.
 */
public class SavedItem {
    private final String name;
    private final String value;

    public SavedItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
