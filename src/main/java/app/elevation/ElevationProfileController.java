/*
 * Builds and shows an elevation profile between two waypoints. loadElevationProfile samples 51
 * evenly spaced points along the bearing from the first waypoint to the second and asks an
 * elevation web service for all of them in one request. On a 200 reply it turns the results into
 * an XYSeries of distance from the start against elevation. drawChart then renders that series as
 * a smoothed, filled line chart inside container, replacing whatever the container held. Both
 * steps read the same unit setting, so the data and the axis titles agree.
 */
package app.elevation;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.model.Waypoint;
import app.geo.convert.CoordinateConverter;
import app.monetize.AppSettings;
import app.prefs.AppUtils;

import com.selvotra.core.libhandlers.LibCore;

import geo.ElevationService;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import net.ssl.HttpCallback;
import net.ssl.HttpRequest;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevationProfileController {

    public final Activity activity;
    public final FrameLayout container;
    public final AppSettings preferences;
    public final LibCore core;
    public final CoordinateConverter unitConverter;
    /**
     * Holds the series from the latest 200 reply; it is replaced before parsing starts, so a parse
     * error leaves it only partly filled.
     */
    public XYSeries series;

    public ElevationProfileController(FrameLayout container, Activity activity) {
        core = new LibCore();
        unitConverter = new CoordinateConverter();

        this.activity = activity;
        this.container = container;
        preferences = new AppSettings(activity);
    }

    /**
     * Only the first two entries of points are read, and both must be Waypoint instances or the
     * casts throw ClassCastException; a list with fewer than two entries throws
     * IndexOutOfBoundsException.
     */
    public void loadElevationProfile(final List points, RelativeLayout profileLayout) {
        Waypoint startPoint = (Waypoint) points.get(0);
        Waypoint endPoint = (Waypoint) points.get(1);

        double distance = core.calculateDistance(
            startPoint.getLongitude(), startPoint.getLatitude(),
            endPoint.getLongitude(), endPoint.getLatitude(), false
        );
        double bearing = core.calculateBearing(
            startPoint.getLongitude(), startPoint.getLatitude(),
            endPoint.getLongitude(), endPoint.getLatitude(), false
        );

        // Generate evenly spaced points from the start point along the bearing
        int num = 50;
        List generatedPoints = new ArrayList<>();
        String locationsParam = "";

        // Running i from 0 to num inclusive yields num + 1 = 51 points, so both ends are included:
        // for a 1000 m path the offsets are 0, 20, 40 … 1000 m. Each point's two coordinates are
        // joined by a comma and the points by |, with no separator after the last.
        for (int i = 0; i <= num; i++) {
            double offset = i * (distance / (num*1.0));
            double[] nextPoint = core.extrapolateLocation(startPoint.getLongitude(), startPoint.getLatitude(), offset, bearing, false);
            generatedPoints.add(new Waypoint(nextPoint[0], nextPoint[1]));

            locationsParam += nextPoint[0] + "," + nextPoint[1];
            if (i < num) {
                locationsParam += "|";
            }
        }

        // One GET request carries every sampled point in the locations query and names the etopo1,
        // srtm30m and mapzen datasets; ElevationService.baseUrl is given a settings key and a
        // default host for the base.
        String url = ElevationService.baseUrl(activity, ElevationService.openTopoDataUrlKey, "https://api.opentopodata.org") + "/v1/etopo1,srtm30m,mapzen?locations=" + locationsParam;

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(int statusCode, String content) {
                // Only status 200 is handled here; any other code reaching this method leaves the
                // view and series untouched.
                if (statusCode == 200) {
                    series = new XYSeries("Elevation Profile");
                    try {
                        JSONObject res = new JSONObject(content);
                        JSONArray results = res.getJSONArray("results");

                        double normDistance;
                        double elevation;

                        int length = results.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject next = results.getJSONObject(i);
                            JSONObject station = results.getJSONObject((i + 1) % length);
                            elevation = next.getDouble("elevation");

                            JSONObject coordinate1 = next.getJSONObject("location");
                            JSONObject coordinate2 = station.getJSONObject("location");

                            // Result i is paired with the generated point at the same index, so
                            // the x values rely on the reply listing results in request order.
                            Waypoint point = (Waypoint) generatedPoints.get(i);
                            Waypoint startPoint = (Waypoint) generatedPoints.get(0);
                            // The x value is the distance from the first sampled point as measured
                            // by unitConverter, not the offset used when sampling; index 0 is
                            // pinned to exactly 0.
                            if (i > 0) {
                                normDistance = unitConverter.distanceBetween(
                                        point.getLatitude(), point.getLongitude(),
                                        startPoint.getLatitude(), startPoint.getLongitude());
                            } else {
                                normDistance = 0;
                            }

                            // Both values switch to feet together, matching the (ft) axis titles
                            // that drawChart picks from the same setting.
                            if (preferences.isImperial()) {
                                normDistance = unitConverter.metersToFeet(normDistance);
                                elevation = unitConverter.metersToFeet(elevation);
                            }

                            series.add(normDistance, elevation);
                        }

                        // The layout is shown only after every result has parsed. A JSONException,
                        // for instance from a result without a numeric elevation, shows Data error
                        // instead and skips the chart.
                        profileLayout.setVisibility(View.VISIBLE);
                        drawChart(series);
                    } catch (JSONException e) {
                        AppUtils.showToast("Data error", activity);
                    }
                }
            }

            @Override
            public void onBytes(int postion, ByteArrayOutputStream data) {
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
        request.execute(url);
    }

    public void drawChart(XYSeries series) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);

        XYSeriesRenderer seriesStyle = new XYSeriesRenderer();
        // Colors are ARGB: alpha 0x80 makes the line half-transparent green, and the 0x50 fill
        // under it is fainter still.
        seriesStyle.setColor(0x8000ff00);
        seriesStyle.setLineWidth(0.2f);

        XYSeriesRenderer.FillOutsideLine fillStyle = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillStyle.setColor(0x5000ff00);
        seriesStyle.addFillOutsideLine(fillStyle);

        XYMultipleSeriesRenderer config = new XYMultipleSeriesRenderer();
        config.addSeriesRenderer(seriesStyle);
        config.setChartTitle("Elevation Profile");

        config.setChartTitleTextSize(20f);
        config.setAxisTitleTextSize(16f);
        config.setChartTitleTextSize(20f);
        config.setLabelsTextSize(15f);
        config.setLegendTextSize(15f);
        config.setPointSize(5f);

        // Margins are in pixels, in the order top, left, bottom, right.
        config.setMargins(new int[] {30, 40, 10, 10});
        config.setPanEnabled(true);

        if (!preferences.isImperial()) {
            config.setXTitle("Distance (m)");
            config.setYTitle("Elevation (m)");
        } else {
            config.setXTitle("Distance (ft)");
            config.setYTitle("Elevation (ft)");
        }
        
        // Each axis is padded on both sides by its range divided by the point count: x from 0 to
        // 1000 with 51 points gives about 19.6, so the axis runs from -19.6 to 1019.6. A range of
        // 0, as with a flat profile, gives no padding.
        config.setXAxisMin(series.getMinX() - ((series.getMaxX() - series.getMinX()) / series.getItemCount()));
        config.setXAxisMax(series.getMaxX() + ((series.getMaxX() - series.getMinX()) / series.getItemCount()));

        config.setYAxisMin(series.getMinY() - ((series.getMaxY() - series.getMinY()) / series.getItemCount()));
        config.setYAxisMax(series.getMaxY() + ((series.getMaxY() - series.getMinY()) / series.getItemCount()));

        config.setAxesColor(Color.GRAY);
        config.setLabelsColor(Color.LTGRAY);
        config.setYLabelsAngle(270.0f);
        config.setYLabelsPadding(5f);

        config.setShowGrid(true);
        config.setZoomEnabled(false);
        config.setShowLegend(false);
        config.setZoomButtonsVisible(false);

        // 0.5f sets how strongly the cube line is smoothed. Clearing the container first means a
        // repeated load replaces the previous chart instead of stacking a second one.
        GraphicalView chartView = ChartFactory.getCubeLineChartView(activity, dataset, config, 0.5f);
        container.removeAllViews();
        container.addView(chartView);
    }

}
