/*
 * Looks up the ground elevation of a latitude and longitude through one of two web services and
 * hands the number to a registered listener. Each fetch method builds a request URL from a base
 * read from default shared preferences, runs an HttpRequest tied to the given activity, and parses
 * the reply in its callback: XML from the Google endpoint, JSON from the OpenTopoData one. A
 * parsed value goes to onElevation and a non-200 status to onFailure, while transport and parse
 * problems only show a toast. setListener should be called before a fetch so the reply has
 * somewhere to go.
 */
package geo;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

import app.prefs.AppUtils;

import net.ssl.HttpCallback;
import net.ssl.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevationService {
    /**
     * Settings (default shared preferences) holding the base URL of each elevation service. When
     * unset, the service's own host is used.
     */
    public static final String googleElevationUrlKey = "elevation_google_url";
    public static final String openTopoDataUrlKey = "elevation_opentopodata_url";

    public ElevationListener listener;

    /**
     * Returns the stored string for key, or defaultUrl when nothing is stored; the path is
     * appended directly, so a stored base should not end with a slash.
     */
    public static String baseUrl(Context context, String key, String defaultUrl) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultUrl);
    }

    public static ElevationListener getListener(ElevationService service) {
        return service.listener;
    }

    public void fetchElevationGoogle(double lat, double lon, final Activity activity) {
        // Coordinates are appended with Java's default double formatting, so 47.5 and 8.25 give
        // locations=47.5,8.25.
        String requestUrl = baseUrl(activity, googleElevationUrlKey, "https://maps.googleapis.com") + "/maps/api/elevation/xml?locations=" + lat + "," + lon
                + "&sensor=true&key=YOUR_API_KEY";
        HttpRequest httpRequest = new HttpRequest(activity);
        httpRequest.setCallback(new HttpCallback() {
            @Override
            public void onIoError(IOException e) {
                AppUtils.showToast("IO error", activity);
            }

            @Override
            public void onServerError() {
                AppUtils.showToast("Server error", activity);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResponse(int responseCode, String response) {
                if (responseCode == 200) {
                    // Only the first elevation element is read: 11 is the length of the opening
                    // tag, so the substring runs from just after it to the closing tag. A reply
                    // without the tag reports nothing, and a non-numeric value makes parseDouble
                    // throw NumberFormatException.
                    if (response.indexOf("<elevation>") != -1) {
                        double elevation = Double.parseDouble(response.substring(response.indexOf("<elevation>") + 11,
                                response.indexOf("</elevation>")));
                        if (ElevationService.this.getListener(ElevationService.this) != null) {
                            ElevationService.this.getListener(ElevationService.this).onElevation(elevation);
                        }
                    }
                } else {
                    // Any status other than 200 is reported to the listener as a failure.
                    ElevationService.this.getListener(ElevationService.this).onFailure();
                }
            }

            @Override
            public void onResponseError(int code, String message) {
                AppUtils.showToast("Response error", activity);
            }

            @Override
            public void onConnectionError(String message) {
                AppUtils.showToast("Connection error", activity);
            }

            @Override
            public void onError(Exception e) {
                AppUtils.showToast("Error", activity);
            }

            @Override
            public void onBytes(int responseCode, ByteArrayOutputStream bytes) {
            }
        });
        httpRequest.execute(requestUrl);
    }

    public void fetchElevationOpenTopoData(double lat, double lon, final Activity activity) {
        String requestUrl = baseUrl(activity, openTopoDataUrlKey, "https://api.opentopodata.org") + "/v1/etopo1,srtm30m,mapzen?locations=" + lat + "," + lon;
        HttpRequest httpRequest = new HttpRequest(activity);
        httpRequest.setCallback(new HttpCallback() {
            @Override
            public void onIoError(IOException e) {
                AppUtils.showToast("IO error", activity);
            }

            @Override
            public void onServerError() {
                AppUtils.showToast("Server error", activity);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResponse(int responseCode, String response) {
                if (responseCode == 200) {
                    try {
                        // The body must be a JSON object with a results array, and only the first
                        // entry's elevation is used. A missing key, a wrong type or an empty array
                        // throws JSONException and shows a data error toast instead of calling the
                        // listener.
                        JSONArray results = (new JSONObject(response)).getJSONArray("results");
                        results.length();
                        double elevation = results.getJSONObject(0).getDouble("elevation");
                        if (ElevationService.this.getListener(ElevationService.this) != null) {
                            ElevationService.this.getListener(ElevationService.this).onElevation(elevation);
                            return;
                        }
                    } catch (JSONException e) {
                        AppUtils.showToast("Data error", activity);
                        return;
                    }
                } else {
                    ElevationService.this.getListener(ElevationService.this).onFailure();
                    return;
                }
            }

            @Override
            public void onResponseError(int code, String message) {
                AppUtils.showToast("Response error", activity);
            }

            @Override
            public void onConnectionError(String message) {
                AppUtils.showToast("Connection error", activity);
            }

            @Override
            public void onError(Exception e) {
                AppUtils.showToast("Error", activity);
            }

            @Override
            public void onBytes(int responseCode, ByteArrayOutputStream bytes) {
            }
        });
        httpRequest.execute(requestUrl);
    }

    public void setListener(ElevationListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the outcome of a fetch: onElevation with the parsed value, or onFailure when the
     * service answers with a status other than 200.
     */
    public interface ElevationListener {
        void onElevation(double elevation);

        void onFailure();
    }
}
