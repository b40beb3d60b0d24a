/*
 * Wraps two SharedPreferences stores: a private file named by prefsFileName for app-internal
 * state, and the default preference store for user settings whose keys come from string resources.
 * Getters read with a fallback value, and the tile-source, analytics-id and coordinate-system
 * getters write a default back when nothing is stored, so the first read also persists. Numeric
 * user settings are kept as strings and parsed on every read. Tile sources pass through
 * Base64Codec with cipherKey on both write and read. Coordinate systems are saved both by name and
 * by full string form, so a name that no longer resolves can be rebuilt.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;

import crypto.Base64Codec;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;
import app.resources.StringIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs {
    public final Context context;
    /**
     * Private file holding internal state such as first-run, tile sources, waypoints and
     * coordinate systems.
     */
    public final SharedPreferences libPrefs;
    public final SharedPreferences defaultPrefs;
    /**
     * Both editors are created once and reused by every setter, and each put is followed by
     * commit(), which writes synchronously before returning.
     */
    public final Editor libEditor;
    public final Editor defaultEditor;

    public AppPrefs( Context ctxt) {
        context = ctxt;
        // Field initializers run before this constructor body, so prefsFileName is already set
        // even though it is declared at the end of the class.
        libPrefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        // App-wide default store; its keys are looked up from string resources through context on
        // each access.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);

        libEditor = libPrefs.edit();
        defaultEditor = defaultPrefs.edit();
    }

    // getters
    public float getFloatSetting() {
        // The value is stored as text, so it is parsed here, and text that is not a number makes
        // parseFloat throw NumberFormatException; unset gives 5.0f.
        String value = defaultPrefs.getString( context.getString( StringIds.floatSettingKey), "5");
        return Float.parseFloat(value);
    }

    public boolean isModeThree() {
        // True only when the parsed mode string equals 3, for example after setMode(3).
        return getMode() == 3;
    }

    public double getDoubleSetting() {
        // Unset gives 30.0; non-numeric text throws NumberFormatException.
        String value = defaultPrefs.getString( context.getString( StringIds.doubleSettingKey), "30");
        return Double.parseDouble(value);
    }

    public Long getUpdateTime() {
        // Autoboxed from the primitive, so the result is never null; -1 means no update time has
        // been stored.
        return libPrefs.getLong(updateTimeKey, -1L);
    }

    public boolean isFirstRun() {
        // Stays true until setFirstRun(false) has been committed.
        return libPrefs.getBoolean(firstRunKey, true);
    }

    public boolean hasPlayServices() {
        return libPrefs.getBoolean(playServicesKey, false);
    }

    public int getIntSettingOrTwenty() {
        // Unset gives 20.
        String valueStr = defaultPrefs.getString( context.getString( StringIds.intSettingOrTwentyKey), "20"); // ret type String
        // Non-integer text such as "2.5" makes parseInt throw NumberFormatException.
        return Integer.parseInt( valueStr);
    } // getIntSettingOrTwenty

    public int getIntSettingOrOne() {
        // Unset gives 1; same parsing rule as the other string-backed int settings.
        String valueStr = defaultPrefs.getString( context.getString( StringIds.intSettingOrOneKey), "1"); // ret type String
        return Integer.parseInt( valueStr);
    } // getIntSettingOrOne

    public int getIntSettingOrEight() {
        // Unset gives 8.
        String valueStr = defaultPrefs.getString( context.getString( StringIds.intSettingOrEightKey), "8"); // ret type String
        return Integer.parseInt( valueStr);
    } // getIntSettingOrEight

    public int getIntSettingOrZero() {
        // Unset gives 0.
        String valueStr = defaultPrefs.getString( context.getString( StringIds.intSettingOrZeroKey), "0"); // ret type String
        return Integer.parseInt( valueStr);
    } // getIntSettingOrZero

    /**
     * Returns the saved tile-source JSON, seeding it from the built-in default on first use.
     * Trace: the first call finds "" under tile_sources, decodes defaultTileSourcesEncoded, parses
     * it and saves it with setTileSources; the second call finds the ciphered text and takes the
     * else branch.
     */
    public JSONObject getTileSources() {
        // Kept as the result when parsing fails, because jsonObj is only reassigned after a
        // JSONObject constructor returns.
        JSONObject jsonObj = new JSONObject(); // empty
        String jsonStr = libPrefs.getString("tile_sources", "");
        String decodedStr = null;
        try {
            if( jsonStr.isEmpty()) {
                // The default is stored plain Base64, while saved values go through cipher with
                // cipherKey.
                decodedStr = new String( Base64.decode( defaultTileSourcesEncoded, Base64.DEFAULT));
                jsonObj = new JSONObject( decodedStr);
                // Saving here switches later calls to the cipher branch, so the built-in default
                // is decoded only once per empty store.
                setTileSources( jsonObj);
            }
            else {
                // setTileSources encodes with the same cipherKey, which is what this decode pairs
                // with.
                byte[] decodedBytes = cipher.decode(jsonStr, cipherKey);
                decodedStr = new String(decodedBytes);
                jsonObj = new JSONObject( decodedStr);
            }
        } catch( JSONException e) {
            // On JSONException the method falls through and returns the empty object from the
            // start.
            ;
        }

        return jsonObj;
    } // getTileSources

    public String getStringPref(String pref_name) {
        // Missing keys give "" here, while getRawString gives null.
        return libPrefs.getString(pref_name, "");
    } // getStringPref

    @SuppressWarnings( "unchecked")
    public List getWaypointList( ) {
        List<String> waypointList = new ArrayList<String>();
        String stored = libPrefs.getString( waypointListKey, "");
        if( ! stored.isEmpty()) {
            waypointList = (List<String>) AppUtils.deserializeFromBase64( stored);
        }
        return waypointList;
    } // getWaypointList

    public String getNtsRow() {
        // Default is the string "0", not a number.
        return libPrefs.getString( "nts_row", "0");
    }

    public boolean isIsoVerified() {
        // Decodes a fixed token with key 35 and compares it with the stored iso value character by
        // character; the laccess flag alone also makes the result true.
        byte[] isoba = cipher.decode( "WVQ=", 35);
        String isostr = new String( isoba);
        return getIso().contentEquals( isostr) || isLaccessSet();
    }

    /**
     * Read straight from the private store; false when never set.
     */
    public final boolean isLaccessSet() {
        return libPrefs.getBoolean( "laccess", false);
    }

    public String getLanguage() {
        return defaultPrefs.getString( context.getString( StringIds.languageKey), "en");
    }

    public boolean isImperial() {
        // Reads the boolean under mapFeatureEnabledKey, false when unset.
        return defaultPrefs.getBoolean(context.getString(StringIds.mapFeatureEnabledKey), false);
    }

    public boolean isOptedIn() {
        // False until the user setting under optInKey is stored as true.
        return defaultPrefs.getBoolean( context.getString( StringIds.optInKey), false);
    }

    public int getMode() {
        String modeStr = defaultPrefs.getString( context.getString( StringIds.modeKey), "0"); // ret type String
        // setMode stores String.valueOf(mode), so values written there always parse here.
        return Integer.parseInt( modeStr);
    } // getMode

    public String getIso() {
        return libPrefs.getString( isoKey, "");
    }

    public boolean isFeatureEnabled() {
        String key = context.getString( StringIds.featureEnabledKey);
        // Unlike the other flags, this one defaults to true when unset.
        return defaultPrefs.getBoolean( key, true);
    }

    /**
     * Generates a random UUID on the first call and stores it, so later calls return the same id;
     * a stored empty string is treated as unset and replaced.
     */
    public String getAnalyticsId() {
        String aid = libPrefs.getString( analyticsIdKey, "");
        if( aid.isEmpty()) {
            aid = UUID.randomUUID().toString();
            setAnalyticsId( aid);
        }
        return aid;
    } // getAnalyticsId

    public String getRawString(String key) {
        // Returns null, not "", when the key is absent.
        return libPrefs.getString(key, null);
    } // getRawString

    public int getMevent() {
        // getInt throws ClassCastException if the key holds a non-int value.
        return libPrefs.getInt("mevent", 0);
    } // getMevent

    public String getGcsDatumName() {
        // Unset gives "WGS 84".
        return libPrefs.getString( gcsDatumNameKey, "WGS 84");
    } // getGcsDatumName

    /**
     * Resolves in three steps: look up the stored name, then parse the stored string form with
     * fromJson when the lookup returns null or no name is stored, and finally fall back to the
     * default, which is saved.
     */
    public GeogCoordSystem getGcsLocation() {
        String gcsname = libPrefs.getString( prefGcsNameKey, "");
        GeogCoordSystem rtnPcs = null;
        if( ! gcsname.isEmpty()) {
            rtnPcs = GeogCoordSystem.lookup( gcsname);
            if( rtnPcs != null) {
                return rtnPcs;
            }
        }
        // name gcs did not yield a lookup so...
        gcsname = libPrefs.getString( prefGcsStringKey, "");
        if( ! gcsname.isEmpty()) {
            rtnPcs = GeogCoordSystem.fromJson( gcsname, context);
        }
        else {
            // nothing stored yet, so store the default
            rtnPcs = GeogCoordSystem.getDefault();
            // Saving the default writes both the name and string keys, so the next call starts
            // from the name lookup.
            setGcsLocation( rtnPcs);
        }
        return rtnPcs;
    } // getGcsLocation

    public String getPcsDatumName() {
        // Unset gives "WGS 84", the same default as the geographic datum name.
        return libPrefs.getString( pcsDatumNameKey, "WGS 84");
    }

    /**
     * Same three-step resolution as getGcsLocation, using the projected keys and
     * ProjectedCoordSystem.
     */
    public ProjectedCoordSystem getPcsLocation() {
        String pcsname = libPrefs.getString( prefPcsNameKey, "");
        ProjectedCoordSystem rtnPcs = null;
        if( ! pcsname.isEmpty()) {
            rtnPcs = ProjectedCoordSystem.lookup( pcsname);
            if( rtnPcs != null) {
                return rtnPcs;
            }
        }
        // name pcs did not yield a lookup so...
        pcsname = libPrefs.getString( prefPcsStringKey, "");
        if( ! pcsname.isEmpty()) {
            rtnPcs = ProjectedCoordSystem.fromJson(pcsname, context);
        }
        else {
            // nothing stored yet, so store the default
            rtnPcs = ProjectedCoordSystem.getDefault();
            // Writes both projected keys so the default is found on the next call.
            setPcsLocation(rtnPcs);
        }
        return rtnPcs;
    } // getPcsLocation

    // setters
    public void setUpdateTime(long ut) {
        // commit() finishes the write before this method returns.
        libEditor.putLong(updateTimeKey, ut).commit();
    }

    public void setFirstRun(boolean b) {
        libEditor.putBoolean(firstRunKey, b).commit();
    }

    public void setHasPlayServices(boolean b) {
        libEditor.putBoolean(playServicesKey, b).commit();
    }

    /**
     * Passing null stores "", which getTileSources treats as unset, so the next read decodes the
     * built-in default again and saves it.
     */
    public void setTileSources(JSONObject jobj) { // note if jobj==null then tilesources set to empty String
        String encoded = "";
        if( jobj != null) {
            // Encoded with the platform default charset, matching new String(decodedBytes) in
            // getTileSources.
            byte jsonBytes[] = jobj.toString().getBytes();
            // Same cipherKey as the read in getTileSources.
            encoded = cipher.encode( jsonBytes, cipherKey);
        }
        libEditor.putString( "tile_sources", encoded).commit();
    } // setTileSources

    public void setWaypointList( List waypointList) {
        // The cast means a list type that does not implement Serializable throws
        // ClassCastException here; getWaypointList reverses this with deserializeFromBase64.
        String encoded = AppUtils.serializeToBase64( (Serializable) waypointList);
        libEditor.putString( waypointListKey, encoded).commit();
    } // setwaypointList

    public void setNtsRow( String nts_row) {
        // Stored as given; getNtsRow returns "0" only while this key is absent.
        libEditor.putString( "nts_row", nts_row).commit();
    }

    public void putStringEntry(String key, String str) {
        // Writes any key in the private store; putStringPref does the same.
        libEditor.putString(key, str).commit();
    }

    public void putStringPref( String key, String prefstring) {
        libEditor.putString(key, prefstring).commit();
    } // putStringPref

    public void setAnalyticsId( String id) {
        // Replacing the id changes what getAnalyticsId returns from then on.
        libEditor.putString( analyticsIdKey, id).commit();
    }

    public void setMevent(int m) {
        // Read back by getMevent, which gives 0 when unset.
        libEditor.putInt("mevent", m).commit();
    } // setting mevent

    public void setGcsLocation( GeogCoordSystem gcs) {
        // Registering before saving pairs with the name lookup that getGcsLocation tries first.
        GeogCoordSystem.register( gcs);
        libEditor.putString( prefGcsNameKey, gcs.getName()).commit();
        // The string form is what getGcsLocation parses when the stored name does not resolve.
        libEditor.putString( prefGcsStringKey, gcs.toString()).commit();
    } // setGcsLocation

    public void setGcsDatumName( String name) {
        libEditor.putString( gcsDatumNameKey, name).commit();
    } // setGcsDatumName

    public void setPcsLocation( ProjectedCoordSystem pcs) {
        // Registered first for the same reason as in setGcsLocation.
        ProjectedCoordSystem.register( pcs);
        libEditor.putString( prefPcsNameKey, pcs.getName()).commit();
        // Read back through ProjectedCoordSystem.fromJson when the name lookup returns null.
        libEditor.putString( prefPcsStringKey, pcs.toString()).commit();
    } // setPcsLocation

    public void setPcsDatumName( String name) {
        libEditor.putString( pcsDatumNameKey, name).commit();
    } // setPcsDatumName

    public void setIso( String iso) {
        // The stored value is compared by isIsoVerified.
        libEditor.putString( isoKey, iso).commit();
    }

    public void setMode( int mode) {
        // Stored as decimal text so that getMode can parse it; setMode(3) stores "3" and
        // isModeThree then returns true.
        defaultEditor.putString( context.getString( StringIds.modeKey), String.valueOf( mode)).commit();
    }

    /**
     * Key names for entries in the private store; changing one makes values already saved under
     * the old name unreachable.
     */
    public final String firstRunKey = "f_r";
    public final String updateTimeKey = "update_time";
    public final String playServicesKey = "has_playservices";
    public final String encodedTokenLong = "Dg8MDQ==";
    public final String encodedTokenShort = "CAc=";
    public final String gcsDatumNameKey = "gcs_datum_name";
    public final String pcsDatumNameKey = "pcs_datum_name";
    public final String gcsLocationKey = "gcs_location";
    /**
     * Read by the constructor to open the private store.
     */
    public final String prefsFileName = "lib_prefs";
    public final String prefGcsNameKey = "pref_gcs_name";
    public final String prefGcsStringKey = "pref_gcs_string";
    public final String prefPcsNameKey = "pref_pcs_name";
    public final String prefPcsStringKey = "pref_pcs_string";
    public final String csvWaypointsKey = "csv_waypoints";
    /**
     * Holds the Base64 serialized waypoint list.
     */
    public final String waypointListKey = "wp_list";
    public final String tracksKey = "tracks";
    public final String routesKey = "routes";
    public final String gpxWaypointsKey = "gpx_waypoints";
    public final String rowIdKey = "rowid";
    public final String jsonObjectDataKey = "jsonobject_data";
    public final String analyticsIdKey = "analytics_id";
    public final String userKey = "user";
    public final String sbFeatKey = "sbfeat0";
    public final String isoKey = "iso";
    /**
     * Built-in tile-source JSON in plain Base64, decoded by getTileSources only when no saved
     * value exists.
     */
    public final String defaultTileSourcesEncoded =
            "ewogICJHZW9sb2d5IEFyb3VuZCBUaGUgTG9uZWx5IE1pbmUiOiB7CiAgICAiaWQiOiAiYjQwMzZmMmI"
                    + "tNzIyNy00YTIyLWI4YTItNmEwNGQ2ODBkM2Y1IiwKICAgICJoYXNoIjogIjhkYTI4NzQwYWJiNzAyMWZ"
                    + "lZTE2MTA4YTM1NjhlZjU5IiwKICAgICJuYW1lIjogIkdlb2xvZ3kgQXJvdW5kIFRoZSBMb25lbHkgTWl"
                    + "uZSIsCiAgICAibWluX3pvb21fbGV2ZWwiOiA5LAogICAgIm1heF96b29tX2xldmVsIjogMTMsCiAgICA"
                    + "idGlsZV9zaXplIjogMjU2LAogICAgImZpbGVfZW5kaW5nIjogInRpbGUiLAogICAgImNlbnRlcl9sYXQ"
                    + "iOiAtMTkuNDk5OTY4ODk3NzcyNjU3LAogICAgImNlbnRlcl9sb24iOiAyOC43NDk5MzM1NjM2MTUzOCw"
                    + "KICAgICJib3VuZHMiOiBbCiAgICAgIDI4LjQ5OTkxNjEwMjExOTUsCiAgICAgIC0xOS42NjY2ODkyNzY"
                    + "wNTI4ODUsCiAgICAgIDI4Ljk5OTk1MTAyNTExMTI1OCwKICAgICAgLTE5LjMzMzI0ODUxOTQ5MjQzCiA"
                    + "gICBdLAogICAgImNvcHlyaWdodCI6ICIoQykgMjAyNCBodHRwczovL3Rlbm55YXBwcy5jb20iCiAgfSw"
                    + "KICAiR2VvbG9neSBBcm91bmQgVGhlIFF1ZWVucyBNaW5lIjogewogICAgImlkIjogImZkOTAxMTdhLWY"
                    + "1MGItNDdiYS04OTZjLWRhNTA0NzUyNjg3YSIsCiAgICAiaGFzaCI6ICI3NjAzMTk4NTdjYTRhY2IzZmF"
                    + "iYzJmM2I1YzlkMGMxNSIsCiAgICAibmFtZSI6ICJHZW9sb2d5IEFyb3VuZCBUaGUgUXVlZW5zIE1pbmU"
                    + "iLAogICAgIm1pbl96b29tX2xldmVsIjogOSwKICAgICJtYXhfem9vbV9sZXZlbCI6IDEzLAogICAgInR"
                    + "pbGVfc2l6ZSI6IDI1NiwKICAgICJmaWxlX2VuZGluZyI6ICJ0aWxlIiwKICAgICJjZW50ZXJfbGF0I"
                    + "jogLTE5LjgzMzM0NDM2MjQ1MDQwNCwKICAgICJjZW50ZXJfbG9uIjogMjguNjYxNTM2NTU0NjM1OTg3L"
                    + "AogICAgImJvdW5kcyI6IFsKICAgICAgMjguMzIzMTQ5ODIyMTUxNTM1LAogICAgICAtMjAuMDAwMDEyN"
                    + "zA5NzU3Mjg2LAogICAgICAyOC45OTk5MjMyODcxMjA0MzUsCiAgICAgIC0xOS42NjY2NzYwMTUxNDM1M"
                    + "jYKICAgIF0sCiAgICAiY29weXJpZ2h0IjogIihDKSAyMDI0IGh0dHBzOi8vdGVubnlhcHBzLmNvbSIKI"
                    + "CB9LAogICJHZW9sb2d5IEFyb3VuZCBCdWxhd2F5byI6IHsKICAgICJpZCI6ICIzMDIwMGJiYy02MTRiL"
                    + "TQ3MmMtODdkOC04OGE3NDU3NjIwNGEiLAogICAgImhhc2giOiAiOGVlNjg5ZDgxZTU0YjI4YzQwMjc4Y"
                    + "zE2NTIwNzNjOTYiLAogICAgIm5hbWUiOiAiR2VvbG9neSBBcm91bmQgQnVsYXdheW8iLAogICAgIm1pb"
                    + "l96b29tX2xldmVsIjogOSwKICAgICJtYXhfem9vbV9sZXZlbCI6IDEzLAogICAgInRpbGVfc2l6ZSI6I"
                    + "DI1NiwKICAgICJmaWxlX2VuZGluZyI6ICJ0aWxlIiwKICAgICJjZW50ZXJfbGF0IjogLTIwLjIxNjYyM"
                    + "zc1MjA4OTY4LAogICAgImNlbnRlcl9sb24iOiAyOC42NDk5Mzg5NjI2MDI0NTUsCiAgICAiYm91bmRzI"
                    + "jogWwogICAgICAyOC4yOTk5NTE1NzM0OTY3OSwKICAgICAgLTIwLjQzMzI4ODAxNDU2MTU0OCwKICAgI"
                    + "CAgMjguOTk5OTI2MzUxNzA4MTIsCiAgICAgIC0xOS45OTk5NTk0ODk2MTc4MgogICAgXSwKICAgICJjb"
                    + "3B5cmlnaHQiOiAiKEMpIDIwMjQgaHR0cHM6Ly90ZW5ueWFwcHMuY29tIgogIH0sCiAgIkdlb2xvZ3kgQ"
                    + "XJvdW5kIFNoYW5nYW5pIjogewogICAgImlkIjogImE1OWQwNzYzLWRkYjAtNDRkMy05NzIyLWE5MjFmZ"
                    + "jY0ZTBjMCIsCiAgICAiaGFzaCI6ICI2MGEwMDhjZTY5YTIwZjBmNmZjOThhMzRkN2ExNmJkOCIsCiAgI"
                    + "CAibmFtZSI6ICJHZW9sb2d5IEFyb3VuZCBTaGFuZ2FuaSIsCiAgICAibWluX3pvb21fbGV2ZWwiOiA5L"
                    + "AogICAgIm1heF96b29tX2xldmVsIjogMTMsCiAgICAidGlsZV9zaXplIjogMjU2LAogICAgImZpbGVfZ"
                    + "W5kaW5nIjogInRpbGUiLAogICAgImNlbnRlcl9sYXQiOiAtMTkuNzQ5OTIwNzUzOTQ1MzUsCiAgICAiY"
                    + "2VudGVyX2xvbiI6IDI5LjI0OTkxMzg4MTY2MzcsCiAgICAiYm91bmRzIjogWwogICAgICAyOC45OTk5M"
                    + "jU3NDc1MTMzNTUsCiAgICAgIC0xOS45OTk5MDU5MzkyNDU1MDUsCiAgICAgIDI5LjQ5OTkwMjAxNTgxN"
                    + "DA1LAogICAgICAtMTkuNDk5OTM1NTY4NjQ1MTk2CiAgICBdLAogICAgImNvcHlyaWdodCI6ICIoQykgM"
                    + "jAyNCBodHRwczovL3Rlbm55YXBwcy5jb20iCiAgfSwKICAiR2VvbG9neSBBcm91bmQgTW91bnQgRGFyd"
                    + "2luIjogewogICAgImlkIjogIjlmOGNkODBiLTI3N2QtNGIyOS1iYTgyLTc5ODYwY2E5NjJiMiIsCiAgI"
                    + "CAiaGFzaCI6ICI2MTNjZDVkNGRiODhiNDUxMzQ2ODczZTNiOTE4MjVmMCIsCiAgICAibmFtZSI6ICJHZ"
                    + "W9sb2d5IEFyb3VuZCBNb3VudCBEYXJ3aW4iLAogICAgIm1pbl96b29tX2xldmVsIjogOSwKICAgICJtY"
                    + "Xhfem9vbV9sZXZlbCI6IDEzLAogICAgInRpbGVfc2l6ZSI6IDI1NiwKICAgICJmaWxlX2VuZGluZyI6I"
                    + "CJ0aWxlIiwKICAgICJjZW50ZXJfbGF0IjogLTE2Ljc1LAogICAgImNlbnRlcl9sb24iOiAzMS43NSwKI"
                    + "CAgICJib3VuZHMiOiBbCiAgICAgIDMxLjUsCiAgICAgIC0xNywKICAgICAgMzIsCiAgICAgIC0xNi41C"
                    + "iAgICBdLAogICAgImNvcHlyaWdodCI6ICIoQykgMjAyNCBodHRwczovL3Rlbm55YXBwcy5jb20iCiAgf"
                    + "SwKICAiR2VvbG9neSBBcm91bmQgU2hhbXZhIjogewogICAgImlkIjogImU5MjQ5ZDFhLTA1ZjItNDExN"
                    + "i04ZWYzLTBkNmNkNGRlOTY3ZCIsCiAgICAiaGFzaCI6ICJjYzhjNTZhNWMwNWIzOWExYTQzNmQxNTM5N"
                    + "GZhMDRjMiIsCiAgICAibmFtZSI6ICJHZW9sb2d5IEFyb3VuZCBTaGFtdmEiLAogICAgIm1pbl96b29tX"
                    + "2xldmVsIjogOSwKICAgICJtYXhfem9vbV9sZXZlbCI6IDEzLAogICAgInRpbGVfc2l6ZSI6IDI1NiwKI"
                    + "CAgICJmaWxlX2VuZGluZyI6ICJ0aWxlIiwKICAgICJjZW50ZXJfbGF0IjogLTE3LjI1LAogICAgImNlb"
                    + "nRlcl9sb24iOiAzMS43NSwKICAgICJib3VuZHMiOiBbCiAgICAgIDMxLjUsCiAgICAgIC0xNy41LAogI"
                    + "CAgICAzMiwKICAgICAgLTE3CiAgICBdLAogICAgImNvcHlyaWdodCI6ICIoQykgMjAyNCBodHRwczovL"
                    + "3Rlbm55YXBwcy5jb20iCiAgfSwKICAiQW5hbHl0aWMgU2lnbmFsIE1hcCBPZiBNb3VudCBEYXJ3aW4iO"
                    + "iB7CiAgICAiaWQiOiAiNGU2MGM2MzgtMjM1MS00ODMyLTkzNmMtMTEwYzlmMzQ2M2ZmIiwKICAgICJoY"
                    + "XNoIjogIjkxYTAxZjE3YjhjMmQ2NDk1ZjU3NzY5NjI2ZmEyYWU0IiwKICAgICJuYW1lIjogIkFuYWx5d"
                    + "GljIFNpZ25hbCBNYXAgT2YgTW91bnQgRGFyd2luIiwKICAgICJtaW5fem9vbV9sZXZlbCI6IDksCiAgI"
                    + "CAibWF4X3pvb21fbGV2ZWwiOiAxMywKICAgICJ0aWxlX3NpemUiOiAyNTYsCiAgICAiZmlsZV9lbmRpb"
                    + "mciOiAidGlsZSIsCiAgICAiY2VudGVyX2xhdCI6IC0xNi43NSwKICAgICJjZW50ZXJfbG9uIjogMzEuN"
                    + "zUsCiAgICAiYm91bmRzIjogWwogICAgICAzMS41LAogICAgICAtMTcsCiAgICAgIDMyLAogICAgICAtM"
                    + "TYuNQogICAgXSwKICAgICJjb3B5cmlnaHQiOiAiKEMpIDIwMjQgaHR0cHM6Ly90ZW5ueWFwcHMuY29tI"
                    + "gogIH0sCiAgIkFuYWx5dGljIFNpZ25hbCBNYXAgT2YgU2hhbXZhIjogewogICAgImlkIjogIjEyM2QwY"
                    + "TlhLWVjY2YtNDEwMC05ZDQzLTZjNDdhYTZlZmZlNiIsCiAgICAiaGFzaCI6ICIyNDYxY2NiZWIzODU3Z"
                    + "TdiYTllNjQxMTRiMWFjYTVhOSIsCiAgICAibmFtZSI6ICJBbmFseXRpYyBTaWduYWwgTWFwIE9mIFNoY"
                    + "W12YSIsCiAgICAibWluX3pvb21fbGV2ZWwiOiA5LAogICAgIm1heF96b29tX2xldmVsIjogMTMsCiAgI"
                    + "CAidGlsZV9zaXplIjogMjU2LAogICAgImZpbGVfZW5kaW5nIjogInRpbGUiLAogICAgImNlbnRlcl9sY"
                    + "XQiOiAtMTcuMjUsCiAgICAiY2VudGVyX2xvbiI6IDMxLjc1LAogICAgImJvdW5kcyI6IFsKICAgICAgM"
                    + "zEuNSwKICAgICAgLTE3LjUsCiAgICAgIDMyLAogICAgICAtMTcKICAgIF0sCiAgICAiY29weXJpZ2h0I"
                    + "jogIihDKSAyMDI0IGh0dHBzOi8vdGVubnlhcHBzLmNvbSIKICB9Cn0=";
    /**
     * Shared by setTileSources and getTileSources; after a change, values saved under the old key
     * are decoded with the new one.
     */
    public final int cipherKey = 73;
    /**
     * One codec instance per AppPrefs, used for the tile-source round trip and the token in
     * isIsoVerified.
     */
    public final Base64Codec cipher = new Base64Codec();
    public final int initialCount = 0;
} // AppPrefs
