package app.elevation;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.geo.Waypoint;
import app.geo.convert.CoordinateConverter;
import app.monetize.AppSettings;
import app.prefs.AppUtils;

import com.selvotra.core.libhandlers.LibCore;

import l8.a_2;
import l8.b_2;

import n8.d_2;

import net.ssl.HttpCallback;
import net.ssl.HttpRequest;

import o8.e_2;
import o8.f_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samples points on the line between two waypoints, asks a web service for their elevations, and
 * draws distance against elevation in the container.
 */
public class ElevationProfileController {

    public final Activity activity;
    public final FrameLayout container;
    public final AppSettings preferences;
    public final LibCore core;
    public final CoordinateConverter unitConverter;
    public d_2 settings;

    public ElevationProfileController(FrameLayout container, Activity activity) {
        core = new LibCore();
        unitConverter = new CoordinateConverter();

        this.activity = activity;
        this.container = container;
        preferences = new AppSettings(activity);
    }

    /**
     * Only points 0 and 1 are read, as start and end. A list with fewer than two entries throws
     * IndexOutOfBoundsException.
     */
    public void loadElevationProfile(final List points, RelativeLayout profileLayout) {
        Waypoint startPoint = (Waypoint) points.get(0);
        Waypoint endPoint = (Waypoint) points.get(1);

        double distance = core.calculateDistance(
            startPoint.getLatitude(), startPoint.getLongitude(),
            endPoint.getLatitude(), endPoint.getLongitude(), false
        );
        double bearing = core.calculateBearing(
            startPoint.getLatitude(), startPoint.getLongitude(),
            endPoint.getLatitude(), endPoint.getLongitude(), false
        );

        // Generate evenly spaced points from the start point along the bearing
        int num = 50;
        List generatedPoints = new ArrayList<>();
        String locationsParam = "";

        // The bound is inclusive, so 51 points are made, both ends included. For a distance of
        // 1000 they sit at 0, 20, 40 ... 1000 along the bearing.
        for (int i = 0; i <= num; i++) {
            // Despite its name, this is a distance along the path, not a ratio.
            double fraction = i * (distance / (num*1.0));
            double[] nextPoint = core.extrapolateLocation(startPoint.getLatitude(), startPoint.getLongitude(), fraction, bearing, false);
            generatedPoints.add(new Waypoint(nextPoint[0], nextPoint[1]));

            // Pairs are written as "lat,lon" and joined by '|', with none after the last pair.
            locationsParam += nextPoint[0] + "," + nextPoint[1];
            if (i < num) {
                locationsParam += "|";
            }
        }

        String url = "https://api.opentopodata.org/v1/etopo1,srtm30m,mapzen?locations=" + locationsParam;

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(int statusCode, String content) {
                // Only status 200 builds a chart. Any other code passed to onResponse leaves the
                // view as it was.
                if (statusCode == 200) {
                    // A new series is started on every successful response, so the chart never
                    // mixes old and new loads.
                    settings = new d_2("Elevation Profile");
                    try {
                        JSONObject res = new JSONObject(content);
                        JSONArray results = res.getJSONArray("results");

                        double normDistance;
                        double elevation;

                        int length = results.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject next = results.getJSONObject(i);
                            // The modulo wraps the last entry back to index 0. With no results the
                            // loop body never runs, so the modulo never divides by zero.
                            JSONObject station = results.getJSONObject((i + 1) % length);
                            elevation = next.getDouble("elevation");

                            JSONObject coordinate1 = next.getJSONObject("location");
                            JSONObject coordinate2 = station.getJSONObject("location");

                            // Results are matched to generated points by position. They must come
                            // back in request order, and more than 51 would throw.
                            Waypoint point = (Waypoint) generatedPoints.get(i);
                            Waypoint startPoint = (Waypoint) generatedPoints.get(0);
                            if (i > 0) {
                                // The arguments go longitude first, then latitude.
                                normDistance = unitConverter.distanceBetween(
                                        point.getLongitude(), point.getLatitude(),
                                        startPoint.getLongitude(), startPoint.getLatitude());
                            } else {
                                normDistance = 0;
                            }

                            // Both axes are converted together, so the values match the unit
                            // labels chosen in drawChart.
                            if (preferences.isImperial()) {
                                normDistance = unitConverter.metersToFeet(normDistance);
                                elevation = unitConverter.metersToFeet(elevation);
                            }

                            settings.a(normDistance, elevation);
                        }

                        // The layout is shown only once every result has parsed. A JSONException
                        // skips this and shows a toast instead.
                        profileLayout.setVisibility(View.VISIBLE);
                        drawChart(settings);
                    } catch (JSONException e) {
                        AppUtils.showToast("Data error", activity);
                    }
                }
            }

            @Override
            public void onData(int postion, ByteArrayOutputStream data) {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception e) {
                AppUtils.showToast("Error", activity);
            }

            @Override
            public void onConnectionError(String message) {
                AppUtils.showToast("Connection error", activity);
            }

            @Override
            public void onResponseError(int statusCode, String message) {
                AppUtils.showToast("Response error", activity);
            }

            @Override
            public void onServerError() {
                AppUtils.showToast("Server error", activity);
            }

            @Override
            public void onIoError(IOException e) {
                AppUtils.showToast("IO error", activity);
            }
        };

        HttpRequest request = new HttpRequest(activity);
        request.setCallback(callback);
        request.get(url);
    }

    public void drawChart(d_2 pSettings) {
        n8.c_2 dataset = new n8.c_2();
        dataset.a(pSettings);

        f_2 seriesStyle = new f_2();
        seriesStyle.f(0x8000ff00);
        seriesStyle.u(0.2f);

        o8.c_2 fillStyle = new o8.c_2(o8.c_2.a_2.BOUNDS_ALL);
        fillStyle.d(0x5000ff00);
        seriesStyle.g(fillStyle);

        e_2 config = new e_2();
        config.a(seriesStyle);
        config.N("Elevation Profile");

        config.O(20f);
        config.a1(16f);
        config.O(20f);
        config.Q(15f);
        config.R(15f);
        config.e1(5f);

        config.S(new int[] {30, 40, 10, 10});
        config.T(true);

        // This reads the same setting as the conversion in onResponse, so labels and values agree.
        if (!preferences.isImperial()) {
            config.k1("Distance (m)");
            config.r1("Elevation (m)");
        } else {
            config.k1("Distance (ft)");
            config.r1("Elevation (ft)");
        }
        
        config.i1(pSettings.j() - (pSettings.q() / (double) pSettings.g()));
        config.g1(pSettings.h() + (pSettings.q() / (double) pSettings.g()));

        config.n1(pSettings.k() - (pSettings.s() / (double) pSettings.g()));
        config.l1(pSettings.i() + (pSettings.s() / (double) pSettings.g()));

        config.M(Color.GRAY);
        config.P(Color.LTGRAY);
        config.p1(270.0f);
        config.q1(5f);

        config.c1(true);
        config.c0(false);
        config.Y(false);
        config.b0(false);

        b_2 chartView = a_2.b(activity, dataset, config, 0.5f);
        // Old views are cleared first, so a repeated load replaces the chart instead of stacking a
        // second one.
        container.removeAllViews();
        container.addView(chartView);
    }

}
