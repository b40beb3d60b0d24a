/*
 * Holds one named map point and its display settings on top of an osmdroid GeoPoint, whose
 * latitude, longitude and altitude carry the position. Several getters are second names for the
 * same field (note id for id, notes for description, time for date), so callers using either name
 * always see the same value. clone builds an independent copy that can be edited without touching
 * the original.
 */
package app.model;

import app.coordinate.Attribute;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named point: a saved waypoint (id is its row in the notes database) or a point of a map
 * layer. Latitude, longitude and elevation are the GeoPoint's latitude, longitude and altitude,
 * so a Waypoint can be handed to the map wherever a GeoPoint is expected.
 */
public class Waypoint extends GeoPoint implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name = "";
    private String description;
    private Long date;
    private String type;
    private List<Attribute> attributes = new ArrayList<>();
    private boolean checked;
    private int rowId;
    /**
     * iconId and color stay null until their setters run, so callers can tell an unset value from
     * zero.
     */
    private Integer iconId;
    private Integer color;
    private String markerId;
    private boolean visible = true;

    public Waypoint() {
        // The no-argument form starts at latitude 0 and longitude 0, with an empty name and a null
        // description and date.
        super(0D, 0D);
    }

    public Waypoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public Waypoint(int id, String name, String description, Long date, double latitude, double longitude, double elevation) {
        super(latitude, longitude, elevation);
        this.id = id;
        this.name = name;
        this.description = description;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoteId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotes() {
        return description;
    }

    public void setNotes(String notes) {
        this.description = notes;
    }

    public double getElevation() {
        return getAltitude();
    }

    public void setElevation(double elevation) {
        setAltitude(elevation);
    }

    /**
     * Time in milliseconds, null when not set.
     */
    public Long getDate() {
        return date;
    }

    public Long getTime() {
        return date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Compares latitude and longitude with exact double equality and ignores altitude, so points
     * that differ only by rounding (0.1+0.2 against 0.3) count as different. A null argument
     * throws NullPointerException.
     */
    public boolean isSameLocation(Waypoint other) {
        return getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude();
    }

    @Override
    public Waypoint clone() {
        // Every field is copied by hand, so a field added to the class must also be added here or
        // copies lose it.
        Waypoint copy = new Waypoint(id, name, description, date, getLatitude(), getLongitude(), getAltitude());
        copy.type = type;
        // The attribute list is new, so adding or removing items on the copy leaves the original
        // alone, but the Attribute objects inside are shared.
        copy.attributes = new ArrayList<>(attributes);
        copy.checked = checked;
        copy.rowId = rowId;
        copy.iconId = iconId;
        copy.color = color;
        copy.markerId = markerId;
        copy.visible = visible;
        return copy;
    }
}
