/*
 * Holds what a CSV import collected, namely the geometry type, row count, headers, field types and
 * waypoints grouped as points, polylines, polygons and holes. Fields are public and also reachable
 * through plain getters and setters.
 */
package app.csv;

import app.model.Waypoint;
import app.prefs.FieldType;
import app.prefs.GeometryType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Mutable holder for what a CSV import read. The LinkedHashMaps keep entries in insertion order.
 */
public class ImportSettings {
    public GeometryType geometryType;
    public int rowCount;
    public String[] headers;
    public LinkedHashMap<String, FieldType> fieldTypes;
    /**
     * Each key maps to several waypoint lists, where polygons maps a key to a single list.
     */
    public LinkedHashMap<Integer, List<List<Waypoint>>> holes;
    public LinkedHashMap<Integer, List<Waypoint>> polygons;
    public List<List<Waypoint>> polylines;
    public List<Waypoint> points;

    /**
     * The collections start empty and non-null. headers and geometryType start null, and rowCount starts at
     * 0.
     */
    public ImportSettings() {
        this.points = new ArrayList<>();
        this.polylines = new ArrayList<>();
        this.polygons = new LinkedHashMap<>();
        this.holes = new LinkedHashMap<>();
        this.fieldTypes = new LinkedHashMap<>();
    }

    /**
     * The getters return the stored collections themselves, so changes made by a caller show up in
     * this object.
     */
    public LinkedHashMap<String, FieldType> getFieldTypes() {
        return fieldTypes;
    }

    public String[] getHeaders() {
        return headers;
    }

    public int getRowCount() {
        return rowCount;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public LinkedHashMap<Integer, List<List<Waypoint>>> getHoles() {
        return holes;
    }

    public LinkedHashMap<Integer, List<Waypoint>> getPolygons() {
        return polygons;
    }

    public List<List<Waypoint>> getPolylines() {
        return polylines;
    }

    public List<Waypoint> getPoints() {
        return points;
    }

    /**
     * The setters replace the stored reference as given, including null, which undoes the non-null
     * start the constructor gives the collections.
     */
    public void setFieldTypes(final LinkedHashMap<String, FieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public void setHeaders(final String[] value) {
        this.headers = value;
    }

    public void setRowCount(final int rowCount) {
        this.rowCount = rowCount;
    }

    public void setGeometryType(final GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public void setHoles(final LinkedHashMap<Integer, List<List<Waypoint>>> holes) {
        this.holes = holes;
    }

    public void setPolygons(final LinkedHashMap<Integer, List<Waypoint>> polygons) {
        this.polygons = polygons;
    }

    public void setPolylines(final List<List<Waypoint>> polylines) {
        this.polylines = polylines;
    }

    public void setPoints(final List<Waypoint> points) {
        this.points = points;
    }
}
