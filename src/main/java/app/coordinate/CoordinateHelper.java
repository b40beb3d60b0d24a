/*
 * Keeps one point in the default geographic system, along with the text forms shown for it:
 * decimal latitude and longitude, the ddm and dms pairs, MGRS and a projected grid string. Each
 * update method first clears error and turns its input (a lat/lon, a map point, free text or a
 * projected point) into the default system. It then validates and stores the point, fills the
 * display fields through applyResults or clearResults, and recomputes mgrsText and utmText.
 * CoordinateConverter does all the conversion and formatting. A failed input sets error and
 * returns early, so the fields keep their earlier results, which showDetails writes to
 * preferences.
 */
package app.coordinate;

import android.app.Activity;
import android.content.Context;

import app.geo.convert.CoordinateConverter;
import convert.GridFormatter;
import app.geo.convert.UtmProjection;
import app.prefs.AppPrefs;
import app.prefs.AppUtils;
import app.resources.StringIds;

import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.io.Serializable;
import java.util.Locale;

/**
 * Converts coordinates between systems and holds the formatted results.
 */
public class CoordinateHelper implements Serializable {

    /**
     * Supplies strings, toasts, preferences and zone lists to the methods below.
     */
    public final Activity activity;
    public final CoordinateConverter converter = new CoordinateConverter();
    public final GridFormatter formatter = new GridFormatter();
    /**
     * Null until the first successful update stores a point. The point is always in the default
     * geographic system, whatever system the display fields use.
     */
    public Double latitude;
    public Double longitude;
    /**
     * Display text in the selected system, written by applyResults, or "--/--" after clearResults.
     */
    public String latitudeText;
    public String longitudeText;
    public String ddmLatitude;
    public String ddmLongitude;
    public String dmsLongitude;
    public String dmsLatitude;
    public String utmText;
    /**
     * Reset to false at the start of every update and set again on failure, so it reflects only
     * the latest call.
     */
    public boolean error;
    public String mgrsText;

    public CoordinateHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Input is in the default geographic system. On invalid input only error is set, and earlier
     * results stay. If conversion to selectedGcs gives null, the text fields show "--/--", while
     * mgrsText and utmText are still computed.
     */
    public void updateFromLatLon(double latitude, double longitude, GeogCoordSystem selectedGcs,
                                 ProjectedCoordSystem pcs, int mgrsPrecision,
                                 int latLonDecimalPlaces) {
        // Reset first so that a successful call clears an earlier failure.
        error = false;

        if (!converter.isValidLatLon(latitude, longitude)) {
            error = true;
            return;
        }

        // Stored as given, because this input is already in the default system.
        this.latitude = latitude;
        this.longitude = longitude;

        // This conversion only feeds the display fields. The stored point and the grid strings
        // below use the unconverted input.
        double[] displayCoords = converter.convertIfNeeded(
                latitude,
                longitude,
                GeogCoordSystem.getDefault(),
                selectedGcs
        );

        if (displayCoords == null) {
            clearResults();
        } else {
            applyResults(displayCoords[0], displayCoords[1], latLonDecimalPlaces);
        }

        mgrsText = converter.formatMgrs(latitude, longitude, mgrsPrecision);
        utmText = formatCoordinate(
                latitude,
                longitude,
                pcs
        );
    }

    /**
     * Input is in systemObj. The stored point, mgrsText and utmText use the converted
     * default-system point, but applyResults gets the input as given, so the text fields show
     * systemObj values.
     */
    public void updateFromMap(double latitude, double longitude, GeogCoordSystem systemObj, ProjectedCoordSystem projectedCoordSystem, int mgrsLevelIndex, int selectedLatLonDecimalPlacesIndex) {
        error = false;

        if (!converter.isValidLatLon(latitude, longitude)) {
            error = true;
            return;
        }

        // Converts from the map's system into the default one. A null result here counts as a
        // failure, whereas a null display conversion only clears the text.
        double[] wgsCoords = converter.convertIfNeeded(
                latitude,
                longitude,
                systemObj,
                GeogCoordSystem.getDefault()
        );
        if (wgsCoords == null) {
            error = true;
            return;
        }

        this.latitude = wgsCoords[0];
        this.longitude = wgsCoords[1];

        mgrsText = converter.formatMgrs(this.latitude, this.longitude, mgrsLevelIndex);
        utmText = formatCoordinate(
                this.latitude,
                this.longitude,
                projectedCoordSystem
        );

        // The unqualified latitude and longitude are the parameters, which shadow the fields
        // overwritten above with the converted point.
        applyResults(
                latitude,
                longitude,
                selectedLatLonDecimalPlacesIndex
        );
    }

    public void updateFromText(String inputText, GeogCoordSystem outputCrs, ProjectedCoordSystem pcs, int decimalPlaces) {
        error = false;

        try {
            // Returns either one of the error strings tested below or text that is parsed as "zone
            // hemisphere easting northing".
            String decoded = converter.decodeInput(inputText);
            // Both of these error strings lead to the same resource toast.
            if (decoded.contentEquals("Coordinate error")) {
                error = true;
                AppUtils.showToast(activity.getString(StringIds.invalidCoordinate), activity);
            } else if (decoded.contentEquals("Invalid input")) {
                error = true;
                AppUtils.showToast(activity.getString(StringIds.invalidCoordinate), activity);
            } else if (decoded.contains("not implemented")) {
                error = true;
                AppUtils.showToast(decoded, activity);
            } else {
                // For example, "33 N 500000 4649776" gives zone 33, hemisphere "N", easting 500000
                // and northing 4649776. Too few tokens or a bad number throws, and the catch below
                // handles it.
                String[] parts = decoded.split(" ");
                double easting = Double.parseDouble(parts[2]);
                double northing = Double.parseDouble(parts[3]);

                int zone = Integer.parseInt(parts[0]);
                String hemisphere = parts[1];

                // Always converted with the default projected and geographic systems, whatever pcs
                // is. Here pcs only shapes utmText.
                double[] wgsCoords = converter.utmToLatLon(
                        zone,
                        hemisphere,
                        easting,
                        northing,
                        ProjectedCoordSystem.getDefault(),
                        GeogCoordSystem.getDefault()
                );

                // A null result sets error without a toast, unlike the decode failures above.
                if (wgsCoords == null) {
                    error = true;
                    return;
                }

                // Checked before it is stored, so an out-of-range result leaves latitude and
                // longitude as they were.
                if (!converter.isValidLatLon(wgsCoords[0], wgsCoords[1])) {
                    error = true;
                    return;
                }

                latitude = wgsCoords[0];
                longitude = wgsCoords[1];

                double[] displayCoords = converter.convertIfNeeded(
                        latitude,
                        longitude,
                        GeogCoordSystem.getDefault(),
                        outputCrs
                );
                if (displayCoords == null) {
                    clearResults();
                } else {
                    applyResults(displayCoords[0], displayCoords[1], decimalPlaces);
                }

                // Unlike the other update methods, this one reads the MGRS precision from the
                // saved app settings on each call instead of taking it as a parameter.
                mgrsText = converter.formatMgrs(latitude, longitude, new app.monetize.AppSettings(activity).getMgrsPrecision());
                utmText = formatCoordinate(
                        latitude,
                        longitude,
                        pcs
                );
            }
        } catch (Exception e) {
            // Any parse or conversion exception ends here with a toast and error set.
            error = true;
            AppUtils.showToast("Something went wrong, check input coordinate", activity);
        }
    }

    /**
     * Input is a point in pcs.
     */
    public void updateFromUtm(int zone, String band, double easting, double northing,
                              GeogCoordSystem selectedGcs, ProjectedCoordSystem pcs,
                              int mgrsLevelIndex, int selectedLatLonDecimalPlacesIndex) {
        // The input is not range-checked before conversion. Only the converted point is validated
        // below.
        error = false;

        // Converts from the given pcs into the default geographic system, passing zone and band
        // through unchanged.
        double[] wgsCoords = converter.utmToLatLon(
                zone,
                band,
                easting,
                northing,
                pcs,
                GeogCoordSystem.getDefault()
        );
        if (wgsCoords == null) {
            error = true;
            return;
        }

        // Validated before it is stored, so a failure leaves the previous point untouched.
        if (!converter.isValidLatLon(wgsCoords[0], wgsCoords[1])) {
            error = true;
            return;
        }

        latitude = wgsCoords[0];
        longitude = wgsCoords[1];

        double[] displayCoords = converter.convertIfNeeded(
                latitude,
                longitude,
                GeogCoordSystem.getDefault(),
                selectedGcs
        );
        if (displayCoords == null) {
            clearResults();
        } else {
            applyResults(displayCoords[0], displayCoords[1], selectedLatLonDecimalPlacesIndex);
        }

        // Both grid strings are computed from the stored default-system point.
        mgrsText = converter.formatMgrs(latitude, longitude, mgrsLevelIndex);
        utmText = formatCoordinate(latitude, longitude, pcs);
    }

    public String getDdmLatitude() {
        return ddmLatitude;
    }

    public String getDmsLatitude() {
        return dmsLatitude;
    }

    public String getLatitudeText() {
        return latitudeText;
    }

    public String getDdmLongitude() {
        return ddmLongitude;
    }

    public String getDmsLongitude() {
        return dmsLongitude;
    }

    public String getLongitudeText() {
        return longitudeText;
    }

    public String getMgrsText() {
        return mgrsText;
    }

    public String getUtmText() {
        return utmText;
    }

    /**
     * Formats the point in the given projected system. For a datum other than
     * the default one, the point is only formatted when its zone key is listed
     * for that datum; otherwise "--/--" is returned.
     */
    public String formatCoordinate(double latitude, double longitude, ProjectedCoordSystem pcs) {
        String value;
        // Compares the geographic system under pcs with the default one. Only a different datum
        // needs the zone-list check.
        if (!pcs.getGcs().sameAs(GeogCoordSystem.getDefault())) {
            // The datum's name selects which zone list is loaded. A point whose zone key is not in
            // that list gets "--/--" instead of a grid string.
            if (isInListedZone(latitude, longitude, pcs.getGcs().getDatum().getName(), activity)) {
                // Even for another datum, the point passed here is still in the default system,
                // and formatUtm receives both systems to convert between them.
                value = converter.formatUtm(
                        latitude,
                        longitude,
                        GeogCoordSystem.getDefault(),
                        pcs
                );
            } else {
                value = null;
            }
        } else {
            value = converter.formatUtm(
                    latitude,
                    longitude,
                    GeogCoordSystem.getDefault(),
                    pcs
            );
        }
        // A null from formatUtm also becomes "--/--", so callers never receive null.
        return value == null ? "--/--" : value;
    }


    /**
     * Whether the point's UTM zone is listed for the datum (crs/zones), as "36S".
     */
    public static boolean isInListedZone(double latitude, double longitude, String datumCode, Context context) {
        // The key joins the longitude zone with the hemisphere taken from the latitude's band
        // letter. A new GridFormatter is used because the method is static, and the zone list is
        // loaded again on every call.
        String preciseZoneKey = UtmProjection.longitudeZone(longitude) + UtmProjection.hemisphereOf(new GridFormatter().bandLetter(latitude));
        return ProjectedCoordSystem.loadZones(datumCode, context).contains(preciseZoneKey);
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean hasError() {
        return error;
    }

    public void showDetails() {
        // Writes the current texts to preferences under keys from string resources, joining each
        // pair with ", ". The key named for UTM gets the ddm pair, the MGRS key the dms pair, the
        // extra-coordinate key utmText and the plus-code key mgrsText.
        AppPrefs appPrefs = new AppPrefs(activity);

        appPrefs.putStringEntry(
                activity.getString(StringIds.resultLatLon),
                this.getLatitudeText() + ", " + this.getLongitudeText()
        );
        appPrefs.putStringEntry(
                activity.getString(StringIds.resultUtm),
                this.getDdmLatitude() + ", " + this.getDdmLongitude()
        );
        appPrefs.putStringEntry(
                activity.getString(StringIds.resultMgrs),
                this.getDmsLatitude() + ", " + this.getDmsLongitude()
        );
        appPrefs.putStringEntry(
                activity.getString(StringIds.resultExtraCoordinate),
                this.getUtmText()
        );
        appPrefs.putStringEntry(
                activity.getString(StringIds.resultPlusCode),
                this.getMgrsText()
        );
        // Uses a fixed literal key. The stored default-system values are written, not the display
        // ones, at eight decimals in an English locale, for example "45.12345678, 9.87654321".
        appPrefs.putStringEntry(
                "results_format_wgs84",
                String.format(Locale.ENGLISH, "%.8f", this.getLatitude()) + ", " +
                        String.format(Locale.ENGLISH, "%.8f", this.getLongitude())
        );
    }

    /**
     * Resets only the display text; latitude, longitude, mgrsText and utmText keep their
     * values.
     */
    public final void clearResults() {
        // Uses the same placeholder that formatCoordinate returns when no grid string is
        // available.
        latitudeText = "--/--";
        longitudeText = "--/--";
        ddmLatitude = "--/--";
        ddmLongitude = "--/--";
        dmsLatitude = "--/--";
        dmsLongitude = "--/--";
    }

    public final void applyResults(
            double latitude, double longitude, int decimalPlaces) {
        // Locale.ENGLISH keeps a dot as the decimal separator. With decimalPlaces 3 the pattern is
        // "%.3f", so 45.123456 becomes "45.123". decimalPlaces must not be negative for the
        // pattern to be valid.
        latitudeText = String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", latitude);
        longitudeText = String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", longitude);

        // ddmLatitude and ddmLongitude take the two parts of formatDdmPair, and dmsLatitude and
        // dmsLongitude those of formatDmsPairWithSeconds. Each array needs at least two entries.
        String[] ddmParts = converter.formatDdmPair(latitude, longitude);
        ddmLatitude = ddmParts[0];
        ddmLongitude = ddmParts[1];

        String[] dmsParts = converter.formatDmsPairWithSeconds(latitude, longitude);
        dmsLatitude = dmsParts[0];
        dmsLongitude = dmsParts[1];
    }
}
