package app.csv;

import app.model.Waypoint;
import app.prefs.FieldType;
import app.prefs.GeometryType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Mutable holder for CSV import choices. The LinkedHashMaps keep entries in insertion order.
 */
public class ImportSettings {
    public GeometryType format;
    public int mode;
    public String[] headers;
    public LinkedHashMap<String, FieldType> defaults;
    public LinkedHashMap<Integer, List<List<Waypoint>>> settings;
    public LinkedHashMap<Integer, List<Waypoint>> options;
    public List<List<Waypoint>> labels;
    public List<Waypoint> values;

    /**
     * The collections start empty and non-null. headers and format start null, and mode starts at
     * 0.
     */
    public ImportSettings() {
        this.values = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.options = new LinkedHashMap<>();
        this.settings = new LinkedHashMap<>();
        this.defaults = new LinkedHashMap<>();
    }

    /**
     * Getters return the stored objects themselves, so changes through them affect this instance.
     */
    public LinkedHashMap<String, FieldType> getDefaults() {
        return defaults;
    }

    public String[] getHeaders() {
        return headers;
    }

    public int getMode() {
        return mode;
    }

    public GeometryType getFormat() {
        return format;
    }

    public LinkedHashMap<Integer, List<List<Waypoint>>> getSettings() {
        return settings;
    }

    public LinkedHashMap<Integer, List<Waypoint>> getOptions() {
        return options;
    }

    public List<List<Waypoint>> getLabels() {
        return labels;
    }

    public List<Waypoint> getValues() {
        return values;
    }

    /**
     * Setters store the given reference as is. Passing null replaces the empty default with null.
     */
    public void setDefaults(final LinkedHashMap<String, FieldType> defaultValue) {
        this.defaults = defaultValue;
    }

    public void setHeaders(final String[] value) {
        this.headers = value;
    }

    public void setMode(final int value) {
        this.mode = value;
    }

    public void setFormat(final GeometryType geometryType) {
        this.format = geometryType;
    }

    public void setSettings(final LinkedHashMap<Integer, List<List<Waypoint>>> settings) {
        this.settings = settings;
    }

    public void setOptions(final LinkedHashMap<Integer, List<Waypoint>> options) {
        this.options = options;
    }

    public void setLabels(final List<List<Waypoint>> labels) {
        this.labels = labels;
    }

    public void setValues(final List<Waypoint> values) {
        this.values = values;
    }
}
