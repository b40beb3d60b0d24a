/*
 * Converts and formats positions: UTM to latitude and longitude, datum shifts, grid strings with
 * 100 km letters, and decimal, degree-minute and degree-minute-second text, plus distance, bearing
 * and unit helpers. Projection goes through UtmProjection. Changes of system go through
 * convertIfNeeded, which calls convertDatum only when the two systems differ. Datum math and
 * measurements use the shared LibCore, grid letters come from GridLetterTable, and input text is
 * decoded by MgrsConverter first. formatCoordinate picks one of five outputs by index, in the same
 * order as the labels from getCoordinateLabels.
 */
package app.geo.convert;

import com.selvotra.core.libhandlers.LibCore;

import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

public class CoordinateConverter {

    // Reference: com.selvotra.core.libhandlers.LibCore
    public final LibCore core;
    // Reference: app.geo.convert.GridLetterTable
    public final GridLetterTable gridLetters;
    // Reference: app.geo.convert.MgrsConverter
    public final MgrsConverter codec;

    public CoordinateConverter() {
        this.core = new LibCore();
        this.gridLetters = new GridLetterTable();
        this.codec = new MgrsConverter();
    }

    /* ---- Pure math — no Android deps ---- */

    public double[] convertUtmCoordinates(int zone, boolean isSouth, double easting, double northing,
                                          ProjectedCoordSystem fromSys, GeogCoordSystem toGcs) {
        // Reference: app.geo.convert.UtmProjection
        UtmProjection utm = new UtmProjection(fromSys);
        double[] latlon = utm.toLatLon(easting, northing, zone, isSouth);
        return convertIfNeeded(latlon[0], latlon[1], fromSys.getGcs(), toGcs);
    }

    /**
     * Precision in metres sets how many digits of each coordinate are kept: 1 keeps 5, 10 keeps 4,
     * 100 keeps 3, 1000 keeps 2, and any other value keeps 1. For example, zone "31", hemisphere
     * "N", easting "448251", northing "5411932" at precision 100 gives letters D and Q and digits
     * 482 and 119, so the result is "31NDQ482119".
     */
    public String formatUtmGrid(String zone, String hemisphere, String easting, String northing, int precision) {
        int subPrecision;
        if      (precision == 1)    subPrecision = 5;
        else if (precision == 10)   subPrecision = 4;
        else if (precision == 100)  subPrecision = 3;
        else if (precision == 1000) subPrecision = 2;
        else                        subPrecision = 1;

        double e = Double.parseDouble(easting);
        double n = Double.parseDouble(northing);
        int zoneNum = Integer.parseInt(zone);
        String col = gridLetters.getColumnLetter(zoneNum, e);
        String row = gridLetters.getRowLetter(zoneNum, n);

        // Short values are left-padded before the last five digits are taken, so easting "1234"
        // becomes "000001234" and then "01234".
        if (easting.length() < 5) easting = "00000" + easting;
        String eSuffix = easting.substring(easting.length() - 5);
        if (northing.length() < 5) northing = "0000" + northing;
        String nSuffix = northing.substring(northing.length() - 5);

        return zone + hemisphere + col + row
                + eSuffix.substring(0, subPrecision)
                + nSuffix.substring(0, subPrecision);
    }

    public String formatPosition(int zone, boolean isSouth, double easting, double northing,
                                 ProjectedCoordSystem fromSys, ProjectedCoordSystem toSys) {
        // Moves the point to the geographic system of toSys, then projects it in the zone number
        // read from toSys's name rather than in the zone the point falls in.
        double[] latlon = convertUtmCoordinates(zone, isSouth, easting, northing, fromSys, toSys.getGcs());
        if (latlon == null) return null;
        String zoneNum = extractUtmZone(toSys.getName());
        return formatUtmInZone(latlon[0], latlon[1], toSys.getGcs(), toSys, Integer.parseInt(zoneNum));
    }

    /* ---- Datum and zone helpers ---- */

    public final double[] convertDatum(double lat, double lon, Datum fromDatum, Datum toDatum) {
        // Converts to earth-centred XYZ at height zero on the source ellipsoid. LibCore takes
        // longitude first, in radians, and takes the flattening, here 1 over the inverse
        // flattening.
        double[] xyz = core.geographic2Cartesian(Math.toRadians(lon), Math.toRadians(lat), 0.0, fromDatum.getEllipsoid().getSemiMajorAxisA(), 1D / fromDatum.getEllipsoid().inverseFlattening);
        double[] toOffsets   = {toDatum.getDX(),   toDatum.getDY(),   toDatum.getDZ()};
        double[] fromOffsets = {fromDatum.getDX(), fromDatum.getDY(), fromDatum.getDZ()};
        double[] xyz2;
        // From the default datum, one shift uses the target offsets. To the default datum, one
        // shift uses the source offsets with the flag true. Between two other datums, the point is
        // shifted into the default datum and then out of it.
        if (fromDatum.sameAs(Datum.getDefault())) {
            xyz2 = core.transformDatum(xyz, toOffsets, false);
        } else if (toDatum.sameAs(Datum.getDefault())) {
            xyz2 = core.transformDatum(xyz, fromOffsets, true);
        } else {
            double[] wgs84 = core.transformDatum(xyz, fromOffsets, true);
            xyz2 = core.transformDatum(wgs84, toOffsets, false);
        }
        return core.xyzToLL(xyz2[0], xyz2[1], xyz2[2], toDatum.getEllipsoid().getSemiMajorAxisA(), 1D / toDatum.getEllipsoid().inverseFlattening);
    }

    public String extractUtmZone(String projSysName) {
        // Takes the last space-separated word and drops the first N or S and anything after it, so
        // a name ending in "33N" yields "33".
        String[] parts = projSysName.split(" ");
        return parts[parts.length - 1].split("[NS]")[0].trim();
    }

    /* ---- Android / library calls ---- */

    public double[] parseCoordinate(String coordString) {
        try {
            // The decoded text needs at least four space-separated parts: zone, hemisphere,
            // easting and northing. Any parse, index or codec error returns null instead of
            // throwing.
            String mgrs = decodeInput(coordString);
            String[] parts = mgrs.split(" ");
            double easting  = Double.parseDouble(parts[2]);
            double northing = Double.parseDouble(parts[3]);
            return utmToLatLon(Integer.parseInt(parts[0]), parts[1], easting, northing,
                    ProjectedCoordSystem.getDefault(), GeogCoordSystem.getDefault());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isValidLatLon(double lat, double lon) {
        // Longitude 180 is rejected while -180 is accepted.
        return lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon < 180.0;
    }

    public String formatCoordinate(double lat, double lon, GeogCoordSystem toGcs,
                                   ProjectedCoordSystem toSys, int mgrsPrecision,
                                   int decimalPlaces, int formatIndex, android.app.Activity activity) {
        double[] converted;
        String result;
        // Index 0 gives decimal degrees, 1 degrees-minutes-seconds, 2 degrees and decimal minutes,
        // 3 UTM through CoordinateHelper and 4 a grid string; any other index returns null. Cases
        // 0 to 2 first move the point from the default geographic system to toGcs when the two
        // differ. A null conversion, or a null result in case 3 or 4, gives "--/--".
        switch (formatIndex) {
            case 0:
                if (!toGcs.sameAs(GeogCoordSystem.getDefault())) {
                    converted = convertIfNeeded(lat, lon, GeogCoordSystem.getDefault(), toGcs);
                    if (converted == null) return "--/--";
                    lat = converted[0]; lon = converted[1];
                }
                // The pattern is built from decimalPlaces: 5 makes "%.5f", so 48.8566 prints as
                // "48.85660". The English locale keeps a dot as the decimal mark.
                result = String.format(java.util.Locale.ENGLISH, "%." + decimalPlaces + "f", lat)
                        + ", "
                        + String.format(java.util.Locale.ENGLISH, "%." + decimalPlaces + "f", lon);
                break;
            case 1:
                if (!toGcs.sameAs(GeogCoordSystem.getDefault())) {
                    converted = convertIfNeeded(lat, lon, GeogCoordSystem.getDefault(), toGcs);
                    if (converted == null) return "--/--";
                    lat = converted[0]; lon = converted[1];
                }
                String[] dmsS = formatDmsPairWithSeconds(lat, lon);
                result = dmsS[0] + " " + dmsS[1];
                break;
            case 2:
                if (!toGcs.sameAs(GeogCoordSystem.getDefault())) {
                    converted = convertIfNeeded(lat, lon, GeogCoordSystem.getDefault(), toGcs);
                    if (converted == null) return "--/--";
                    lat = converted[0]; lon = converted[1];
                }
                String[] ddm = formatDdmPair(lat, lon);
                result = ddm[0] + " " + ddm[1];
                break;
            case 3: {
                app.coordinate.CoordinateHelper ch = new app.coordinate.CoordinateHelper(activity);
                result = ch.formatCoordinate(lat, lon, toSys);
                if (result == null) return "--/--";
                break;
            }
            case 4: {
                // Uses lat and lon as given, without the toGcs conversion the other cases apply.
                result = formatMgrs(lat, lon, mgrsPrecision);
                if (result == null) return "--/--";
                break;
            }
            default:
                result = null;
        }
        return result;
    }

    public String[] getCoordinateLabels(android.content.Context ctx) {
        app.monetize.AppSettings as = new app.monetize.AppSettings(ctx);
        String[] labels = new String[5];
        // Position i names format i of formatCoordinate. The decimal and UTM labels also show the
        // datum names from the saved settings.
        labels[0] = ctx.getString(app.resources.StringIds.coord_decimal) + " (" + as.getGeogCoordSystem().getDatum().getName() + ")";
        labels[1] = ctx.getString(app.resources.StringIds.coord_dms);
        labels[2] = ctx.getString(app.resources.StringIds.coord_ddm);
        labels[3] = "UTM (" + as.getProjectedCoordSystem().getGcs().getDatum().getName() + ")";
        labels[4] = ctx.getString(app.resources.StringIds.coord_mgrs);
        int defaultIdx = as.getDefaultFormatIndex();
        // The saved default index gets a trailing " *"; an index outside 0 to 4 marks none.
        for (int i = 0; i < labels.length; i++) {
            if (i == defaultIdx) labels[i] = labels[i] + " *";
        }
        return labels;
    }

    /**
     * lat and lon are taken to be in toGcs. When that matches the UTM system's own geographic
     * system they are projected directly; otherwise they are shifted first, and a null shift
     * returns null.
     */
    public String formatUtm(double lat, double lon, GeogCoordSystem toGcs, ProjectedCoordSystem toSys) {
        UtmProjection utm = new UtmProjection(toSys);
        double[] converted;
        if (toGcs.sameAs(toSys.getGcs())) {
            return utm.toUtm(lat, lon);
        }
        converted = convertIfNeeded(lat, lon, toGcs, toSys.getGcs());
        return converted != null ? utm.toUtm(converted[0], converted[1]) : null;
    }

    public String formatUtmInZone(double lat, double lon, GeogCoordSystem toGcs,
                                 ProjectedCoordSystem toSys, int zoneOverride) {
        UtmProjection utm = new UtmProjection(toSys);
        double[] converted;
        if (toGcs.sameAs(toSys.getGcs())) {
            return utm.toUtmInZone(lat, lon, zoneOverride);
        }
        converted = convertIfNeeded(lat, lon, toGcs, toSys.getGcs());
        return converted != null ? utm.toUtmInZone(converted[0], converted[1], zoneOverride) : null;
    }

    public String decodeInput(String coordString) {
        return codec.convertMgrs(coordString);
    }

    public String formatMgrs(double lat, double lon, int precision) {
        int subPrecision;
        if      (precision == 1)    subPrecision = 5;
        else if (precision == 10)   subPrecision = 4;
        else if (precision == 100)  subPrecision = 3;
        else if (precision == 1000) subPrecision = 2;
        else                        subPrecision = 1;
        // Out-of-range points return the text "Invalid input". UTM is always taken in the default
        // projected system.
        if (!isValidLatLon(lat, lon)) return "Invalid input";

        UtmProjection utm = new UtmProjection(ProjectedCoordSystem.getDefault());
        String utmStr = utm.toUtm(lat, lon);
        // The UTM text is read as zone, hemisphere, easting and northing. The rest matches
        // formatUtmGrid, including the digit counts by precision.
        String[] parts = utmStr.split(" ");
        String zone    = parts[0];
        String hemi    = parts[1];
        String easting  = parts[2];
        String northing = parts[3];

        double e = Double.parseDouble(easting);
        double n = Double.parseDouble(northing);
        String col = gridLetters.getColumnLetter(Integer.parseInt(zone), e);
        String row = gridLetters.getRowLetter(Integer.parseInt(zone), n);

        if (easting.length() < 5) easting = "00000" + easting;
        String eSuffix = easting.substring(easting.length() - 5);
        if (northing.length() < 5) northing = "0000" + northing;
        String nSuffix = northing.substring(northing.length() - 5);

        return zone + hemi + col + row
                + eSuffix.substring(0, subPrecision)
                + nSuffix.substring(0, subPrecision);
    }

    /* ---- Measurement helpers — delegate directly to LibCore ---- */

    public double bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        // LibCore takes longitude before latitude, so each pair is swapped here.
        return core.calculateBearing(lon1, lat1, lon2, lat2, false);
    }

    public double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        return core.calculateDistance(lon1, lat1, lon2, lat2, false);
    }

    public double metersToFeet(double meters) {
        return core.metersToFeet(meters);
    }

    /* ---- Conversion and formatting helpers ---- */

    public double dmsToDecimal(double d, double m, double s) {
        // For example, 10, 30 and 36 give 10 + 0.5 + 0.01 = 10.51.
        return d + m / 60.0 + s / 3600.0;
    }

    public double minutesToDegrees(double degrees, double minutes) {
        return degrees + minutes / 60.0;
    }

    public double feetToMeters(double feet) {
        return core.feetToMeters(feet);
    }

    public String extractMgrsGrid(String mgrsStr) {
        try {
            String[] microSplit = mgrsStr.split(" ");
            // The last word, such as "33UXP", is split on its leading digits, so index 1 holds the
            // letters after the zone number. On any error the message is logged and null is
            // returned.
            String[] gzdSplit   = microSplit[microSplit.length - 1].split("\\d{1,2}");
            return gzdSplit[1].trim();
        } catch (Exception e) {
            app.prefs.AppLog.logError("gh_err", e.getMessage());
            return null;
        }
    }

    public final String[] splitDecimal(String val) {
        // val must contain '.', or parts[1] throws. Text from ""+double always has one once
        // written without an exponent (values below 1e-3 come as "6.0E-4").
        String[] parts = new java.math.BigDecimal(val).toPlainString().split("\\.");
        return new String[]{parts[0], ""+parts[1]};
    }

    public String formatDdm(double lat, boolean isLat) {
        String hem;
        if (isLat) {
            // The hemisphere letter carries the sign, since degrees are made absolute below. For
            // longitude the same test picks W or E.
            hem = lat < 0 ? "S" : "N";
        } else {
            hem = lat < 0 ? "W" : "E";
        }

        // degrees from integer part
        String[] degParts = splitDecimal(""+lat);
        // For -0.5 the text before the dot is "-0", which parses to 0, so the sign survives only
        // in the hemisphere letter.
        int deg = Math.abs(Integer.parseInt(degParts[0]));

        // minutes from fractional * 60
        String[] minParts = splitDecimal(""+Double.parseDouble("0." + degParts[1]) * 60);
        double min = Double.parseDouble(minParts[0]);

        // seconds, folded back into decimal minutes below
        double sec = Double.parseDouble("0." + minParts[1]) * 60;

        return deg + "°" + " " +
                String.format(java.util.Locale.ENGLISH, "%.4f", (min + (sec/60))) +
                "'" + " " +
                hem;
    }

    public String formatDmsWithSeconds(double lat, boolean isLat) {
        String hem;
        if (isLat) {
            hem = lat < 0 ? "S" : "N";
        } else {
            hem = lat < 0 ? "W" : "E";
        }

        String[] degParts = splitDecimal(""+lat);
        int deg = Math.abs(Integer.parseInt(degParts[0]));

        String[] minParts = splitDecimal(""+Double.parseDouble("0." + degParts[1]) * 60);
        // Whole minutes here, with the leftover fraction turned into seconds, so 48.8566 becomes
        // 48° 51' 23.7600" N.
        int min = Integer.parseInt(minParts[0]);

        double sec = Double.parseDouble("0." + minParts[1]) * 60;

        return deg + "°" + " " +
                min + "'" + " " +
                String.format(java.util.Locale.ENGLISH, "%.4f", sec) +
                "\"" + " " +
                hem;
    }

    public String[] formatDdmPair(double lat, double lon) {
        return new String[]{formatDdm(lat, true), formatDdm(lon, false)};
    }

    public String[][] formatDdmParts(double lat, double lon) {
        String[] formatted = formatDdmPair(lat, lon);
        // Strips the degree and minute marks and splits on spaces, so "48° 51.3960' N" becomes 48,
        // 51.3960 and N.
        return new String[][]{formatted[0].replace("°", "").replace("'", "").split(" "),
                formatted[1].replace("°", "").replace("'", "").split(" ")};
    }

    public String[] formatDmsPairWithSeconds(double lat, double lon) {
        return new String[]{formatDmsWithSeconds(lat, true), formatDmsWithSeconds(lon, false)};
    }

    public String[][] formatDmsPartsWithSeconds(double lat, double lon) {
        String[] formatted = formatDmsPairWithSeconds(lat, lon);
        return new String[][]{formatted[0].replace("°", "").replace("'", "").replace("\"", "").split(" "),
                formatted[1].replace("°", "").replace("'", "").replace("\"", "").split(" ")};
    }

    public double[] convertIfNeeded(double lat, double lon, GeogCoordSystem fromGcs, GeogCoordSystem toGcs) {
        // When the systems match, the point comes back as a new two-element array without calling
        // LibCore.
        return fromGcs.sameAs(toGcs)
                ? new double[]{lat, lon}
                : convertDatum(lat, lon, fromGcs.getDatum(), toGcs.getDatum());
    }

    public double[] utmToLatLon(int zone, String hemi, double easting, double northing,
                                 ProjectedCoordSystem fromSys, GeogCoordSystem toGcs) {
        UtmProjection utm = new UtmProjection(fromSys);
        // Like convertUtmCoordinates, but takes the hemisphere as text, as parseCoordinate reads
        // it from the decoded string.
        double[] latlon = utm.toLatLon(easting, northing, zone, hemi);
        return convertIfNeeded(latlon[0], latlon[1], fromSys.getGcs(), toGcs);
    }
}
