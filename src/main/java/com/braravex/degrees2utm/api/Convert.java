/*
 * Answers coordinate-conversion requests that arrive as broadcasts. onReceive chooses a conversion
 * from the type string in EXTRA_TEXT, reads the extras that conversion needs, and checks them with
 * a validate method. It then converts through the UTM, MGRS and coordinate converter helpers and
 * broadcasts the outcome with sendResult. Each reply echoes the request type and carries either a
 * "result" or an "error" string extra. The validators send their own error reply before returning
 * false, and each case catches exceptions and turns them into a fixed error text. Arc 1950 targets
 * are first reduced to WGS 84 latitude/longitude and then handed to sendArc1950Utm.
 */
package com.braravex.degrees2utm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.coordinate.CoordinateHelper;
import app.geo.convert.CoordinateConverter;
import app.geo.convert.MgrsConverter;
import app.geo.convert.UtmProjection;
import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.Locale;

/**
 * Broadcast receiver for geographic coordinate conversions
 *
 */
public class Convert extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive and read by sendResult and sendArc1950Utm, so replies go
     * out through the context of the broadcast being handled.
     */
    private Context context;

    /**
     * Shared by the lat/lon cases: each holds String.valueOf of a double extra and is parsed back
     * to a double for range checking and conversion.
     */
    private String latitude = null, longitude = null;

    private String TAG = Convert.class.getSimpleName();
    /**
     * Only intents with this action are handled; any other action is ignored without a reply.
     */
    private String ACTION = "com.tennyapps.intent.CONVERT_COORDINATES";

    private String[] CONVERSION_TYPES = {
            "ll_wgs84utm",
            "ll_mgrs",
            "ll_arc1950utm",
            "wgs84utm_ll",
            "wgs84utm_mgrs",
            "wgs84utm_arc1950utm",
            "mgrs_ll",
            "mgrs_wgs84utm",
            "mgrs_arc1950utm"
    };

    // default values marking missing numeric extras
    private double MISSING_DOUBLE = -9999.9999;
    private int MISSING_INT = -9999;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must come before any reply, since sendResult broadcasts through this field.
        this.context = context;

        String action = intent.getAction();

        if (ACTION.equals(action)) {
            String conversionType = intent.getStringExtra(Intent.EXTRA_TEXT);

            // A missing EXTRA_TEXT extra is switched on as "", so it gets the "Not available" reply.
            switch (conversionType != null ? conversionType : "") {

                case "ll_wgs84utm":
                    try {
                        // A missing lat or lon extra becomes -9999.9999, whose string is not
                        // empty, so validateLatLon rejects it with the latitude or longitude range
                        // error rather than the missing-value text.
                        latitude = String.valueOf(intent.getDoubleExtra("lat", MISSING_DOUBLE));
                        longitude = String.valueOf(intent.getDoubleExtra("lon", MISSING_DOUBLE));

                        // On a failed check the validator has already replied, so nothing more is
                        // sent here.
                        if (validateLatLon(latitude, longitude, conversionType)) {
                            // Projects into the default projected system; the converter's string
                            // goes back unchanged as the result.
                            String output = new UtmProjection(ProjectedCoordSystem.getDefault()).toUtm(Double.parseDouble(latitude), Double.parseDouble(longitude));
                            sendResult("result", output, conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Invalid or missing lat / lon values";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "ll_mgrs":
                    try {
                        // Precision passed to formatMgrs when the request carries no accuracy
                        // extra.
                        int accuracy = 1;

                        latitude = String.valueOf(intent.getDoubleExtra("lat", MISSING_DOUBLE));
                        longitude = String.valueOf(intent.getDoubleExtra("lon", MISSING_DOUBLE));
                        accuracy = intent.getIntExtra("accuracy", accuracy);

                        if (validateLatLon(latitude, longitude, conversionType)) {
                            String output = new CoordinateConverter().formatMgrs(Double.parseDouble(latitude), Double.parseDouble(longitude), accuracy);
                            sendResult("result", output, conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Invalid or missing lat / lon values";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "ll_arc1950utm":
                    try {
                        latitude = String.valueOf(intent.getDoubleExtra("lat", MISSING_DOUBLE));
                        longitude = String.valueOf(intent.getDoubleExtra("lon", MISSING_DOUBLE));

                        if (validateLatLon(latitude, longitude, conversionType)) {
                            // Any exception inside sendArc1950Utm, such as get(0) on an empty
                            // datum list, lands in the catch below and replies the lat/lon error
                            // text.
                            sendArc1950Utm(Double.parseDouble(latitude), Double.parseDouble(longitude), conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Invalid or missing lat / lon values";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "wgs84utm_ll":
                    try {
                        double northing, easting;
                        int lonZone;
                        String latZone;

                        // x is easting and y is northing; absent values keep the missing markers,
                        // which validateUtm rejects with "Invalid utm coordinate".
                        easting = intent.getDoubleExtra("x", MISSING_DOUBLE);
                        northing = intent.getDoubleExtra("y", MISSING_DOUBLE);
                        lonZone = intent.getIntExtra("lonzone", MISSING_INT);
                        // A missing latzone is null, so validateUtm's isEmpty call throws and the
                        // catch replies "Coordinate error" instead.
                        latZone = intent.getStringExtra("latzone");

                        if (validateUtm(easting, northing, lonZone, latZone, conversionType)) {
                            double[] output = new UtmProjection(ProjectedCoordSystem.getDefault()).toLatLon(easting, northing, lonZone, latZone);
                            // Joined with a comma and no space, e.g. output {-15.4, 28.3} gives
                            // "-15.4,28.3".
                            String result = output[0] + "," + output[1];

                            sendResult("result", result, conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Coordinate error";
                        sendResult("error", error, conversionType);
                    }
                    break;

                    case "wgs84utm_mgrs":
                    try {
                        double northing, easting;
                        int lonZone;
                        String latZone;
                        int accuracy = 1;

                        easting = intent.getDoubleExtra("x", MISSING_DOUBLE);
                        northing = intent.getDoubleExtra("y", MISSING_DOUBLE);
                        lonZone = intent.getIntExtra("lonzone", MISSING_INT);
                        latZone = intent.getStringExtra("latzone");

                        accuracy = intent.getIntExtra("accuracy", 1);

                        if (validateUtm(easting, northing, lonZone, latZone, conversionType)) {
                            // Easting and northing are rounded to whole numbers before formatting,
                            // e.g. 500000.6 becomes "500001"; both zones are passed as text.
                            String output = new CoordinateConverter().formatUtmGrid(String.valueOf(lonZone), latZone, String.valueOf(Math.round(easting)), String.valueOf(Math.round(northing)), accuracy);
                            sendResult("result", output, conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Coordinate error";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "wgs84utm_arc1950utm":
                    try {
                        double easting = intent.getDoubleExtra("x", MISSING_DOUBLE);
                        double northing = intent.getDoubleExtra("y", MISSING_DOUBLE);
                        int lonZone = intent.getIntExtra("lonzone", MISSING_INT);
                        String latZone = intent.getStringExtra("latzone");

                        if (validateUtm(easting, northing, lonZone, latZone, conversionType)) {
                            // The UTM point is turned back into WGS 84 lat/lon first, because
                            // sendArc1950Utm starts from geographic coordinates.
                            double[] output = new UtmProjection(ProjectedCoordSystem.getDefault()).toLatLon(easting, northing, lonZone, latZone);
                            sendArc1950Utm(output[0], output[1], conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Coordinate error";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "mgrs_wgs84utm":
                    try {
                        String MGRS;

                        // A missing mgrs extra is null; validateMgrs then throws and the catch
                        // replies "Coordinate error".
                        MGRS = intent.getStringExtra("mgrs");

                        if (validateMgrs(MGRS, conversionType)) {
                            // Uppercased with a fixed locale so the letter mapping does not depend
                            // on the device language.
                            String output = new MgrsConverter().convertMgrs(MGRS.toUpperCase(Locale.ENGLISH));
                            // convertMgrs returns its failure text ("Coordinate error", "... is not
                            // implemented") instead of throwing, so that text is the error reply.
                            if (output.contentEquals("Coordinate error") || output.contains("not implemented")) {
                                // Both failure texts map to one generic reply, so the client sees
                                // a single error string.
                                sendResult("error", "Coordinate error", conversionType);
                            } else {
                                sendResult("result", output, conversionType);
                            }
                        }
                    } catch (Exception e) {
                        String error = "Coordinate error";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "mgrs_ll":
                    try {
                        String MGRS;

                        MGRS = intent.getStringExtra("mgrs");

                        if (validateMgrs(MGRS, conversionType)) {
                            String utmCoordinates = new MgrsConverter().convertMgrs(MGRS.toUpperCase(Locale.ENGLISH));
                            // The convertMgrs output is read as space-separated fields: [0] lon zone
                            // (int), [1] lat zone, [2] easting, [3] northing. Missing or
                            // non-numeric fields throw, and the catch below handles them.
                            String[] split = utmCoordinates.split(" ");

                            double[] output = new UtmProjection(ProjectedCoordSystem.getDefault()).toLatLon(Double.parseDouble(split[2]), Double.parseDouble(split[3]),
                                    Integer.parseInt(split[0]), split[1]);
                            // Same comma-joined "lat,lon" form as the wgs84utm_ll reply.
                            String result = output[0] + "," + output[1];

                            sendResult("result", result, conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Coordinate error";
                        sendResult("error", error, conversionType);
                    }
                    break;

                case "mgrs_arc1950utm":
                    try {
                        String MGRS = intent.getStringExtra("mgrs");

                        if (validateMgrs(MGRS, conversionType)) {
                            // As in mgrs_ll: a failure text has no numeric fields and throws.
                            String[] split = new MgrsConverter().convertMgrs(MGRS.toUpperCase(Locale.ENGLISH)).split(" ");
                            // Same UTM-to-lat/lon step as mgrs_ll, followed by the Arc 1950 reply
                            // for that point.
                            double[] output = new UtmProjection(ProjectedCoordSystem.getDefault()).toLatLon(Double.parseDouble(split[2]), Double.parseDouble(split[3]),
                                    Integer.parseInt(split[0]), split[1]);
                            sendArc1950Utm(output[0], output[1], conversionType);
                        }
                    } catch (Exception e) {
                        String error = "Coordinate error";
                        sendResult("error", error, conversionType);
                    }
                    break;

                default:
                    // Reached for unknown types and for a missing type; in the latter case
                    // conversionType is null, so the reply's EXTRA_TEXT is null too.
                    sendResult("error", "Not available", conversionType);
                    break;
            }
        }
    }

    /**
     * Replies the Arc 1950 UTM of a WGS 84 point ("zone band easting northing", as ll_wgs84utm),
     * in the point's own zone, with the first location of the Arc 1950 datum list, as the Datum
     * Transform screen starts with. A point outside the zones listed for Arc 1950 gets an error.
     */
    private void sendArc1950Utm(double lat, double lon, String conversionType) {
        String arc1950 = "Arc 1950";
        // Points outside the listed Arc 1950 zones stop here with an error reply, before any datum
        // is loaded.
        if (!CoordinateHelper.isInListedZone(lat, lon, arc1950, context)) {
            sendResult("error", "Coordinate error", conversionType);
            return;
        }
        // get(0) throws on an empty list; every caller runs inside a try, so that becomes an error
        // reply there.
        Datum datum = (Datum) Datum.loadDatumList(arc1950, context).get(0);
        ProjectedCoordSystem pcs = new ProjectedCoordSystem(arc1950, new GeogCoordSystem(datum));
        // The point is read in the default geographic system and projected into the Arc 1950
        // system built just above.
        sendResult("result", new CoordinateConverter().formatUtm(lat, lon, GeogCoordSystem.getDefault(), pcs), conversionType);
    }

    /**
     * Checks whether the given string is empty or not
     *
     * @param mgrs
     * @param conversionType
     * @return boolean value to indicate the validity of the given MGRS value
     */
    private boolean validateMgrs(String mgrs, String conversionType) {
        // Only emptiness is checked; a non-empty but malformed string is left to the conversion
        // and the caller's error handling. A null argument throws here and reaches the caller's
        // catch.
        if (mgrs.isEmpty()) {
            String error = "Invalid mgrs coordinate";
            sendResult("error", error, conversionType);
            return false;
        }

        return true;
    }

    /**
     * Checks whether given arguments has default (non-valid) values
     *
     * @param easting
     * @param northing
     * @param lonZone
     * @param latZone
     * @param conversionType
     * @return boolean value to indicate the validity of the given UTM coordinate
     */
    private boolean validateUtm(double easting, double northing, int lonZone, String latZone, String conversionType) {
        // Any numeric missing marker or an empty latitude band rejects the point with one error
        // reply; the values themselves are not range-checked here.
        if (easting == MISSING_DOUBLE || northing == MISSING_DOUBLE || lonZone == MISSING_INT || latZone.isEmpty()) {
            String error = "Invalid utm coordinate";
            sendResult("error", error, conversionType);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given lat / lon values are valid
     *
     * @param latitude
     * @param longitude
     * @param conversionType
     * @return boolean value to indicate the validity of lat / lon values
     */
    private boolean validateLatLon(String latitude, String longitude, String conversionType) {
        if (latitude.isEmpty() || longitude.isEmpty()) {
            String error = "Invalid or missing lat / lon values";
            sendResult("error", error, conversionType);
            return false;
        } else if (Double.parseDouble(latitude) < -90 || Double.parseDouble(latitude) > 90) {
            String error = "Invalid latitude. Valid range: [-90, 90]";
            sendResult("error", error, conversionType);
            return false;
        } else if (Double.parseDouble(longitude) < -180 || Double.parseDouble(longitude) >= 180) {
            String error = "Invalide longitude. Valid range: [-180, 180]";
            sendResult("error", error, conversionType);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Broadcasts the obtained error / conversion result to the client application
     *
     * @param type
     * @param result
     * @param conversionType
     */
    private void sendResult(String type, String result, String conversionType) {
        // Replies are a new broadcast with this fixed action; echoing the request type in
        // EXTRA_TEXT lets a client match a reply to its request.
        Intent intent = new Intent("com.tennyapps.intent.coordinate.RECEIVER");
        intent.putExtra(Intent.EXTRA_TEXT, conversionType);

        // type is "result" or "error", so it becomes the extra key under which the text is stored.
        intent.putExtra(type, result);
        context.sendBroadcast(intent);
    }
}
