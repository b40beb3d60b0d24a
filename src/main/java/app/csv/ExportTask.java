/*
 * Exports a layer's items as CSV text, set up in steps before execute runs. prepare sets the file
 * name, folder, coordinate system and format, setItems supplies the items (buildCsv uses only the
 * map's values), and setCallback sets the receiver. execute builds the whole text in memory with
 * buildCsv on a new thread, writes it as UTF-8 through DocumentWriter, and reports the result on
 * the UI thread. row chooses each point's columns from the format: UTM projects the point, MGRS
 * formats it, and the other formats convert to the chosen geographic system before writing
 * degrees.
 */
package app.csv;

import android.app.Activity;
import android.net.Uri;

import app.coordinate.Location2;
import app.geo.convert.CoordinateConverter;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.CoordinateFormat;

import assets.DocumentWriter;

import geo.crs.CoordinateSystem;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Writes the items of a layer as a CSV file into the picked folder, in the layout the CSV import
 * reads: a "# Geom:" line, a header, then one row per point, with "# POLYLINE", "# POLYGON" and
 * "# HOLE" lines before each line, polygon and hole. Coordinates are written in the chosen format
 * and coordinate system. The work runs on its own thread; the callback runs on the UI thread.
 */
public class ExportTask {

    public interface ExportTaskCallback {
        void onFailed();

        void onFinished();
    }

    private final Activity activity;
    private final CoordinateConverter converter = new CoordinateConverter();
    private String fileName;
    private Uri folder;
    private CoordinateSystem coordinateSystem;
    private CoordinateFormat format;
    private ExportTaskCallback callback;
    /**
     * The map's insertion order is the order in which the items are written.
     */
    private LinkedHashMap<String, Location2> items = new LinkedHashMap<>();

    public ExportTask(Activity activity) {
        this.activity = activity;
    }

    public ExportTask prepare(String fileName, Uri folder, CoordinateSystem coordinateSystem, CoordinateFormat format) {
        // The extension is added only when it is missing, so plot and plot.csv both become
        // plot.csv. The check is case-sensitive, so plot.CSV becomes plot.CSV.csv.
        this.fileName = fileName.endsWith(".csv") ? fileName : fileName + ".csv";
        this.folder = folder;
        this.coordinateSystem = coordinateSystem;
        this.format = format;
        return this;
    }

    public void setCallback(ExportTaskCallback callback) {
        this.callback = callback;
    }

    public void setItems(LinkedHashMap<String, Location2> items) {
        this.items = items;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    // The whole file is built as one string before anything is written, so a
                    // failure while building writes nothing.
                    byte[] data = buildCsv().getBytes(StandardCharsets.UTF_8);
                    DocumentWriter.write(fileName, folder, data, false, activity);
                    done = true;
                } catch (Exception e) {
                    AppLog.logError("csv_export", e.getMessage());
                    done = false;
                }
                // Copied into a final variable so that the UI-thread runnable can read it.
                final boolean finished = done;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read only when the result arrives, so it may be set
                        // after execute; without a callback the result is dropped.
                        if (callback == null) return;
                        if (finished) callback.onFinished();
                        else callback.onFailed();
                    }
                });
            }
        }).start();
    }

    public String buildCsv() {
        String geometry = "POINT";
        // The Geom line takes the kind of the last item that has a polygon or a track, and items
        // with only a waypoint leave POINT. For example, items in the order waypoint, polygon,
        // track give POLYLINE.
        for (Location2 location : items.values()) {
            if (location.getPolygon() != null) geometry = "POLYGON";
            else if (location.getTrack() != null) geometry = "POLYLINE";
        }
        StringBuilder csv = new StringBuilder();
        csv.append("# Geom: ").append(geometry).append("\n");
        csv.append(header()).append("\n");
        for (Location2 location : items.values()) {
            // An item with a polygon is written only as a polygon, even if it also has a track or
            // a waypoint. An item with none of the three is skipped.
            if (location.getPolygon() != null) {
                csv.append("# POLYGON\n");
                appendRows(csv, location.getPolygon().getPoints());
                for (List<GeoPoint> hole : location.getPolygon().getHoles()) {
                    csv.append("# HOLE\n");
                    appendRows(csv, hole);
                }
            } else if (location.getTrack() != null) {
                csv.append("# POLYLINE\n");
                appendRows(csv, location.getTrack().getPoints());
            } else if (location.getWaypoint() != null) {
                // A single waypoint's row has no marker line before it, and it keeps its own name
                // even when that name is null.
                csv.append(row(location.getWaypoint().getName(), location.getWaypoint())).append("\n");
            }
        }
        return csv.toString();
    }

    private void appendRows(StringBuilder csv, List<GeoPoint> points) {
        int n = 0;
        for (GeoPoint point : points) {
            String name = point instanceof Waypoint ? ((Waypoint) point).getName() : "";
            // Points that are not named Waypoints get pt- and their index in this list. The count
            // starts at 0 for every list, so each hole starts again at pt-0.
            if (name == null || name.isEmpty()) name = "pt-" + n;
            csv.append(row(name, point)).append("\n");
            n++;
        }
    }

    private String header() {
        switch (format) {
            case UTM:
                return "name,zone,easting,northing";
            case MGRS_UTM:
                return "name,mgrs";
            default:
                return "name,latitude,longitude";
        }
    }

    private String row(String name, GeoPoint point) {
        // The name is always quoted, with inner quotes doubled, which is the form
        // CoordParser.split reads back. For example, My "A" is written as "My ""A""", and null is
        // written as "".
        String label = "\"" + (name == null ? "" : name.replace("\"", "\"\"")) + "\"";
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        switch (format) {
            case UTM: {
                // UTM needs a projected system. formatUtm's text is split on single blanks into
                // four parts, and the first two are joined into the zone column.
                ProjectedCoordSystem pcs = (ProjectedCoordSystem) coordinateSystem;
                String utm = converter.formatUtm(lat, lon, GeogCoordSystem.getDefault(), pcs);
                // A null result keeps the row, with empty zone, easting and northing columns.
                if (utm == null) return label + ",,,";
                String[] parts = utm.split(" ");
                return label + "," + parts[0] + parts[1] + "," + parts[2] + "," + parts[3];
            }
            case MGRS_UTM:
                // MGRS ignores the chosen system and reads the precision from AppSettings again
                // for every row.
                return label + "," + converter.formatMgrs(lat, lon, new AppSettings(activity).getMgrsPrecision());
            default:
                break;
        }
        // All other formats need a geographic system or null. Null, or a system the same as the
        // default, leaves the stored coordinates as they are.
        GeogCoordSystem gcs = (GeogCoordSystem) coordinateSystem;
        if (gcs != null && !gcs.sameAs(GeogCoordSystem.getDefault())) {
            double[] converted = converter.convertIfNeeded(lat, lon, GeogCoordSystem.getDefault(), gcs);
            // A failed conversion keeps the row, with both coordinate columns empty.
            if (converted == null) return label + ",,";
            lat = converted[0];
            lon = converted[1];
        }
        switch (format) {
            case Degrees_Decimal_Minutes:
                // Degree texts are quoted because they may contain commas or quotes. The DMS text
                // has its quotes doubled; the DDM text is not escaped.
                return label + ",\"" + converter.formatDdm(lat, true) + "\",\"" + converter.formatDdm(lon, false) + "\"";
            case Degrees_Minutes_Seconds:
                return label + ",\"" + converter.formatDmsWithSeconds(lat, true).replace("\"", "\"\"") + "\",\""
                        + converter.formatDmsWithSeconds(lon, false).replace("\"", "\"\"") + "\"";
            default:
                // Locale.ENGLISH keeps a dot as the decimal separator, so it never clashes with
                // the comma delimiter. For example, 12.3456789 is written as 12.345679.
                return label + "," + String.format(Locale.ENGLISH, "%.6f", lat) + "," + String.format(Locale.ENGLISH, "%.6f", lon);
        }
    }
}
