/*
 * Holds a saved map project's name, view center, zoom level and basemap choice, and exports them
 * together with its layers as one GeoJSON GeometryCollection. toGeoJson adds each exported layer's
 * own GeoJSON to the geometries array and puts the project data under properties. The remaining
 * members are plain accessors; projectId and layerIds are not set by this class.
 */
package app.project;

import app.map.Layer;

import app.prefs.GeometryType;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable {

    /**
     * Always "Project", set by the only constructor.
     */
    public final String tag;
    public String name;
    public Integer projectId;
    /**
     * Starts at 12 until setZoomLevel changes it, and is always written as zoom_level.
     */
    public double zoomLevel = 12;
    public boolean checked;
    public long time;
    /**
     * -9999 marks that no basemap has been chosen. toGeoJson then leaves out the basemap property.
     */
    public int basemapId;
    /**
     * A raw list, read only by toString here.
     */
    public List layerIds;
    public double centerLatitude;
    public double centerLongitude;

    public Project() {
        this.tag = "Project";
        this.basemapId = -9999;
    }

    public int getBasemapId() {
        return basemapId;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setBasemapId(int basemapId) {
        this.basemapId = basemapId;
    }

    public void setCenterLatitude(double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * The list must hold Layer instances, because the unchecked cast only fails inside the loop.
     * Any JSONException makes the method return null rather than a partial object.
     */
    public JSONObject toGeoJson(List layers) {
        try {
            JSONArray arrGeometry = new JSONArray();

            JSONObject mainGeometry = new JSONObject();
            mainGeometry.put("type", "GeometryCollection");

            for (Layer layer : (List<Layer>) layers) {
                // Layers without items are skipped unless they are raster, which are exported even
                // when empty. A layer whose toGeoJson returns null is also left out.
                if (layer.getItemCount() > 0 || layer.getType() == GeometryType.RASTER) {
                    JSONObject geoJson = layer.toGeoJson();

                    if (geoJson != null) {
                        arrGeometry.put(geoJson);
                    }
                }
            }
            mainGeometry.put("geometries", arrGeometry);

            JSONObject properties = new JSONObject();
            properties.put("name", name);

            // GeoJSON positions put longitude first, so a center at latitude 45 and longitude 10
            // becomes [10, 45].
            JSONArray joPoint = new JSONArray();
            joPoint.put(centerLongitude);
            joPoint.put(centerLatitude);

            if (basemapId != -9999) {
                properties.put("basemap", getBasemapId());
            }

            properties.put("zoom_level", zoomLevel);
            properties.put("center_coordinates", joPoint);
            mainGeometry.put("properties", properties);

            return mainGeometry;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // basemapId is not included in this text.
        return "Project{" +
                "name='" + name + '\'' +
                ", id=" + projectId +
                ", zoomLevel=" + zoomLevel +
                ", isChecked=" + checked +
                ", time=" + time +
                ", layerIds=" + layerIds +
                ", centerLatitude=" + centerLatitude +
                ", centerLongitude=" + centerLongitude +
                ", TAG='Project'" +
                '}';
    }
}
