/*
 * Describes one tab by its name and either an index or a tag, together with the fragment that
 * shows it.
 */
package app.coordinate;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class TabItem implements Serializable {

    public final String name;
    /**
     * Transient, so the fragment is not serialized and is null after deserialization.
     */
    public transient Fragment fragment;
    public int index;
    public String tag;

    public TabItem(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getTag() {
        return tag;
    }

    public int getIndex() {
        return index;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getName() {
        return name;
    }

    /**
     * Leaves tag null.
     */
    public TabItem(String name, int index, Fragment fragment) {
        this.name = name;
        this.index = index;
        this.fragment = fragment;
    }

    /**
     * Index stays 0 with this constructor, while the other two constructors leave tag null.
     */
    public TabItem(String name, String tag, Fragment fragment) {
        this.name = name;
        this.tag = tag;
        this.fragment = fragment;
    }
}
