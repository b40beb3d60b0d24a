/*
 * Wraps two SharedPreferences stores and an AppPrefs instance behind named getters and setters, so
 * screens never handle keys or defaults themselves. Every setter writes through libEditor and
 * commits at once, so the next getter sees the value and it persists on disk. A missing key reads
 * as a per-getter default ("", false, 0, -1 or a number string). Purchase state is kept per
 * product name under prefixed keys, and the premium, subscription and ad checks are all recomputed
 * from those flags on every call.
 */
package app.monetize;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import app.coordinate.PlaceDetails;
import app.model.Waypoint;
import app.prefs.AppPrefs;
import app.prefs.AppUtils;
import app.resources.StringIds;

import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The app's settings. Values chosen on the preference screens are read from the default
 * preferences under their string-resource keys. Everything else (saved inputs, the setup flag,
 * purchases, usage counters, contact details) lives in the "lib_prefs" file that AppPrefs and
 * CoordinateHelper write, and the coordinate systems are the ones AppPrefs stores. Several callers
 * name one setting differently; each name below reads the one stored value it stands for.
 */
public class AppSettings {
    public final Context context;
    public final AppPrefs appPrefs;
    public final SharedPreferences libPrefs;
    public final SharedPreferences defaultPrefs;
    public final Editor libEditor;

    public AppSettings(Context ctxt) {
        context = ctxt;
        // libPrefs, defaultPrefs and libEditor are taken from this AppPrefs, so writes made here
        // and through AppPrefs go to the same files through one shared editor.
        appPrefs = new AppPrefs(ctxt);
        libPrefs = appPrefs.libPrefs;
        defaultPrefs = appPrefs.defaultPrefs;
        libEditor = appPrefs.libEditor;
    }

    // saved texts and values, all in lib_prefs

    public String getString(String key) {
        // A missing key reads as an empty string, which getSavedCoordinate and getPlaceDetails
        // treat as nothing saved.
        return libPrefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit writes synchronously and returns only after the disk write; setString,
        // saveString, put, putValue and putSavedText all end up here.
        libEditor.putString(key, value).commit();
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void saveString(String key, String value) {
        putString(key, value);
    }

    /**
     * get, getValue and getSavedText all read through getString, so every name shares one key
     * space in lib_prefs.
     */
    public String get(String key) {
        return getString(key);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public void putValue(String key, String value) {
        putString(key, value);
    }

    public String getSavedText(String key) {
        return getString(key);
    }

    public void putSavedText(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key) {
        // Missing booleans read false and missing ints read 0, so a flag or counter needs no
        // initial write.
        return libPrefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        libEditor.putBoolean(key, value).commit();
    }

    public int getInt(String key) {
        return libPrefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        libEditor.putInt(key, value).commit();
    }

    /**
     * Latitude and longitude text last typed in the decimal-degrees screen, "" when unset.
     */
    public String[] getLastCoordinates() {
        // The two values are read separately, so the array always has two elements, each "" when
        // never saved.
        return new String[]{getString(lastLatitudeKey), getString(lastLongitudeKey)};
    }

    public void saveCoordinates(String latitude, String longitude) {
        putString(lastLatitudeKey, latitude);
        putString(lastLongitudeKey, longitude);
    }

    /**
     * The eight fields of the DMS screen. Empty fields when nothing is saved.
     */
    public PlaceDetails getSavedCoordinate() {
        String saved = getString(dmsInputKey);
        // getString yields "" for an unset key, so this branch returns eight blank fields instead
        // of decoding.
        if (saved.isEmpty()) {
            return new PlaceDetails("", "", "", "", "", "", "", "");
        }
        // The stored text is the Base64 form that saveCoordinate writes; any other object stored
        // under this key makes the cast fail with ClassCastException.
        return (PlaceDetails) AppUtils.deserializeFromBase64(saved);
    }

    public void saveCoordinate(PlaceDetails place) {
        putString(dmsInputKey, AppUtils.serializeToBase64(place));
    }

    /**
     * The six fields of the DDM screen. Empty fields when nothing is saved.
     */
    public PlaceDetails getPlaceDetails() {
        String saved = getString(ddmInputKey);
        if (saved.isEmpty()) {
            // This gives six blank fields against eight for the DMS screen, so the two keys hold
            // differently sized PlaceDetails and must not be swapped.
            return new PlaceDetails("", "", "", "", "", "");
        }
        return (PlaceDetails) AppUtils.deserializeFromBase64(saved);
    }

    public void setPlaceDetails(PlaceDetails place) {
        putString(ddmInputKey, AppUtils.serializeToBase64(place));
    }

    // first screen

    public boolean isSetupComplete() {
        // False on a fresh install, since the flag is absent until setAccepted writes it.
        return libPrefs.getBoolean(acceptedKey, false);
    }

    public void setAccepted(boolean accepted) {
        libEditor.putBoolean(acceptedKey, accepted).commit();
    }

    // purchases: unpaid until the billing callbacks report an active product

    public void setAdsRemoved(boolean removed) {
        // This flag only feeds showAds and never makes isPremium true.
        libEditor.putBoolean(adsRemovedKey, removed).commit();
    }

    /**
     * Stores the state of one product under its name. The remove-ads product only removes ads;
     * any other active product is premium.
     */
    public void updateProductState(String name, boolean active, boolean recurrent) {
        // The set from getStringSet is copied before adding, because Android does not allow
        // changing the returned instance and may not save edits made to it.
        Set<String> names = new java.util.HashSet<>(libPrefs.getStringSet(productNamesKey, new java.util.HashSet<String>()));
        // Adding a name that is already present leaves the set unchanged, so a repeat call for a
        // product just overwrites its two flags.
        names.add(name);
        libEditor.putStringSet(productNamesKey, names).commit();
        // Each product's flags live under the prefix plus its name: for a product named monthly
        // the keys are product_active_monthly and product_recurrent_monthly.
        libEditor.putBoolean(productActiveKey + name, active).commit();
        libEditor.putBoolean(productRecurrentKey + name, recurrent).commit();
    }

    private boolean hasActiveProduct(boolean recurrentOnly) {
        // The remove-ads product is matched against a string resource, so updateProductState must
        // receive that exact text as its name.
        String removeAds = context.getString(StringIds.removeAdsTitle);
        for (String name : libPrefs.getStringSet(productNamesKey, new java.util.HashSet<String>())) {
            // Skipping it keeps an ads-only purchase from counting as premium.
            if (name.contentEquals(removeAds)) continue;
            // With recurrentOnly false any active product counts; with it true the product must
            // also be recurrent. Example: with the remove-ads title and monthly stored, monthly
            // active and not recurrent, isPremium is true and hasSubscription is false.
            if (libPrefs.getBoolean(productActiveKey + name, false)
                    && (!recurrentOnly || libPrefs.getBoolean(productRecurrentKey + name, false))) {
                return true;
            }
        }
        // An empty name set, the state before any product is stored, gives false.
        return false;
    }

    public boolean isPremium() {
        return hasActiveProduct(false);
    }

    public boolean isPro() {
        // isPro, isSubscribed and isLicensed are further names for isPremium, so they always
        // agree; only hasSubscription adds the recurrent condition.
        return isPremium();
    }

    public boolean isSubscribed() {
        return isPremium();
    }

    public boolean isLicensed() {
        return isPremium();
    }

    /**
     * Premium under another name: the MGRS screen skips the usage check and the history screen
     * lists every entry when it is true.
     */
    public boolean isUseGps() {
        return isPremium();
    }

    public boolean hasSubscription() {
        return hasActiveProduct(true);
    }

    public boolean showAds() {
        // Ads show only when ads_removed is false and no premium product is active. Example:
        // ads_removed true with no products gives false, and ads_removed false with an active
        // premium product also gives false.
        return !libPrefs.getBoolean(adsRemovedKey, false) && !isPremium();
    }

    public boolean canShowAds() {
        return showAds();
    }

    public void setPlayServicesAvailable(boolean available) {
        appPrefs.setHasPlayServices(available);
    }

    /**
     * Whether the redeem, trial-request and subscription options are offered.
     */
    public boolean isPremiumOptionsEnabled() {
        // Defaults to true, so the options appear unless false is stored under premium_options.
        return libPrefs.getBoolean(premiumOptionsKey, true);
    }

    public boolean isTrialRequested() {
        return libPrefs.getBoolean(trialActivatedKey, false);
    }

    public void setTrialActivated(boolean activated) {
        libEditor.putBoolean(trialActivatedKey, activated).commit();
    }

    public String getLicenseType() {
        return libPrefs.getString(licenseTypeKey, "");
    }

    public void setActivationCode(String code) {
        libEditor.putString(activationCodeKey, code).commit();
    }

    /**
     * Element 0 is the message for the user, element 1 the event label. No code can be verified
     * in this app, so every code is refused.
     */
    public String[] redeemCode(String code) {
        return new String[]{"Invalid code", code};
    }

    // contact form

    public String getRequestId() {
        return libPrefs.getString(requestIdKey, "");
    }

    public void setRequestId(String requestId) {
        libEditor.putString(requestIdKey, requestId).commit();
    }

    public String getUserCode() {
        // The user code is the analytics id that AppPrefs keeps, not a value stored under a key of
        // this class.
        return appPrefs.getAnalyticsId();
    }

    public String getUserName() {
        return libPrefs.getString(userNameKey, "");
    }

    public void setUserName(String userName) {
        libEditor.putString(userNameKey, userName).commit();
    }

    public String getPhoneNumber() {
        return libPrefs.getString(phoneNumberKey, "");
    }

    public void setPhoneNumber(String phoneNumber) {
        libEditor.putString(phoneNumberKey, phoneNumber).commit();
    }

    // coordinate systems, as AppPrefs stores them

    public GeogCoordSystem getGeogCoordSystem() {
        return appPrefs.getGcsLocation();
    }

    public GeogCoordSystem getGeogSystem() {
        return getGeogCoordSystem();
    }

    public GeogCoordSystem getGeographicSystem() {
        return getGeogCoordSystem();
    }

    public GeogCoordSystem getGcs() {
        return getGeogCoordSystem();
    }

    public GeogCoordSystem getGeogCrs() {
        return getGeogCoordSystem();
    }

    public GeogCoordSystem getLatLonSystem() {
        return getGeogCoordSystem();
    }

    public GeogCoordSystem getCoordinateSystem() {
        return getGeogCoordSystem();
    }

    public void setCoordinateSystem(GeogCoordSystem gcs) {
        appPrefs.setGcsLocation(gcs);
    }

    /**
     * True when the geographic system is not the default one.
     */
    public boolean isDatumFlagSet() {
        // Uses sameAs rather than reference equality, so a stored system that matches the default
        // counts as not set.
        return !getGeogCoordSystem().sameAs(GeogCoordSystem.getDefault());
    }

    public ProjectedCoordSystem getProjectedCoordSystem() {
        return appPrefs.getPcsLocation();
    }

    public ProjectedCoordSystem getProjectedSystem() {
        return getProjectedCoordSystem();
    }

    public ProjectedCoordSystem getProjectedCrs() {
        return getProjectedCoordSystem();
    }

    public ProjectedCoordSystem getGridZone() {
        return getProjectedCoordSystem();
    }

    public ProjectedCoordSystem getUtmSystem() {
        return getProjectedCoordSystem();
    }

    public ProjectedCoordSystem getUtmOption() {
        return getProjectedCoordSystem();
    }

    /**
     * The datum of the projected (UTM) system.
     */
    public Datum getUtmDatum() {
        // Reads the datum from the geographic base of the projected system, not from
        // getGeogCoordSystem.
        return getProjectedCoordSystem().getGcs().getDatum();
    }

    // coordinate format: 0 decimal degrees, 1 DMS, 2 DDM, 3 UTM, 4 MGRS. The display screen
    // stores it with putString under formatSettingKey.

    public String getFormat() {
        // Unlike the other display settings this is read from lib_prefs, not the default
        // preferences, with its key taken from string resources; "0" is the value when unset.
        return libPrefs.getString(context.getString(StringIds.formatSettingKey), "0");
    }

    public int getFormatIndex() {
        // A stored value that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getFormat());
    }

    public int getDefaultFormatIndex() {
        // Every name from here to getSavedMode returns this same index.
        return getFormatIndex();
    }

    public int getDisplayFormat() {
        return getFormatIndex();
    }

    public int getCoordinateFormat() {
        return getFormatIndex();
    }

    public int getModeIndex() {
        return getFormatIndex();
    }

    public int getMode() {
        return getFormatIndex();
    }

    public int getSavedMode() {
        return getFormatIndex();
    }

    public boolean isUtmMode() {
        // Only index 3 counts as grid mode; index 4 gives false here.
        return getFormatIndex() == 3;
    }

    public boolean usesGridCoordinates() {
        return isUtmMode();
    }

    // decimal places of latitude and longitude (the precision list of the display screen)

    public int getDecimalPlaces() {
        // Read as a string because list preferences store their choice as text; unset means 3
        // places.
        return Integer.parseInt(defaultPrefs.getString(context.getString(StringIds.precisionKey), "3"));
    }

    public int getPrecision() {
        return getDecimalPlaces();
    }

    // MGRS precision in meters: 1, 10, 100, 1000 or 10000

    public int getMgrsPrecision() {
        // The value is a distance in meters, 1 when unset, and getGridDigits returns that same
        // meter value.
        return Integer.parseInt(defaultPrefs.getString(context.getString(StringIds.mgrsPrecisionKey), "1"));
    }

    public int getGridDigits() {
        return getMgrsPrecision();
    }

    // units: the feet setting that the map's PolylineLayer reads through AppPrefs

    public boolean isImperial() {
        return appPrefs.isImperial();
    }

    public boolean isImperialUnits() {
        return isImperial();
    }

    public boolean isFeetUnit() {
        return isImperial();
    }

    public int getUnitSetting() {
        // 1 for feet, 0 for meters.
        return isImperial() ? 1 : 0;
    }

    /**
     * 0 square meters, 1 square feet, 2 hectares, 3 square kilometers.
     */
    public int getAreaUnit() {
        // Example: a stored "2" gives hectares, and an unset value gives square meters.
        return Integer.parseInt(defaultPrefs.getString(context.getString(StringIds.areaUnitKey), "0"));
    }

    // clipboard

    public boolean shouldCheckClipboard() {
        // Defaults to true, so clipboard checking is on until turned off; the four names below all
        // read this one switch.
        return defaultPrefs.getBoolean(context.getString(StringIds.clipboardKey), true);
    }

    public boolean isClipboardCheckEnabled() {
        return shouldCheckClipboard();
    }

    public boolean isClipboardDetectionEnabled() {
        return shouldCheckClipboard();
    }

    public boolean isClipboardOfferEnabled() {
        return shouldCheckClipboard();
    }

    public boolean isAutoPaste() {
        return shouldCheckClipboard();
    }

    // location

    public boolean isLocationEnabled() {
        // This is the app's own switch in lib_prefs, and setGpsEnabled, isGpsPreferred and
        // isUseGpsInput all read or write it.
        return libPrefs.getBoolean(locationEnabledKey, false);
    }

    public void setLocationEnabled(boolean enabled) {
        libEditor.putBoolean(locationEnabledKey, enabled).commit();
    }

    public void setGpsEnabled(boolean enabled) {
        setLocationEnabled(enabled);
    }

    public boolean isGpsPreferred() {
        return isLocationEnabled();
    }

    public boolean isUseGpsInput() {
        return isLocationEnabled();
    }

    /**
     * Set when the user was sent to the system location settings to turn GPS on.
     */
    public boolean isGpsRequested() {
        return libPrefs.getBoolean(gpsRequestedKey, false);
    }

    public void setGpsRequested(boolean requested) {
        libEditor.putBoolean(gpsRequestedKey, requested).commit();
    }

    /**
     * Fixes with a reported accuracy (meters) above this are not used.
     */
    public double getAccuracyThreshold() {
        // Parsed with Double.parseDouble, so decimal text such as "12.5" is accepted; unset means
        // 30.
        return Double.parseDouble(defaultPrefs.getString(context.getString(StringIds.accuracyKey), "30"));
    }

    /**
     * Seconds.
     */
    public int getTimeout() {
        // Unset means 20 seconds; a non-integer string throws NumberFormatException.
        return Integer.parseInt(defaultPrefs.getString(context.getString(StringIds.timeoutKey), "20"));
    }

    public boolean isKeepScreenOn() {
        return defaultPrefs.getBoolean(context.getString(StringIds.keepScreenOnKey), false);
    }

    // maps

    public boolean useExternalMaps() {
        return defaultPrefs.getBoolean(context.getString(StringIds.externalMapsKey), false);
    }

    public boolean isOpenInMaps() {
        return useExternalMaps();
    }

    public boolean isScaleBarEnabled() {
        return defaultPrefs.getBoolean(context.getString(StringIds.scaleBarKey), false);
    }

    // waypoints

    /**
     * The waypoints picked in the list, kept in the AppPrefs waypoint list.
     */
    @SuppressWarnings("unchecked")
    public List<Waypoint> getSelectedWaypoints() {
        // The cast is unchecked, so whatever list AppPrefs returns is used as waypoints without
        // checking its elements.
        return (List<Waypoint>) appPrefs.getWaypointList();
    }

    public List<Waypoint> getWaypoints() {
        return getSelectedWaypoints();
    }

    public void setSelectedWaypoints(List<Waypoint> waypoints) {
        // A new ArrayList is passed, so later changes to the caller's list do not alter what was
        // handed to AppPrefs.
        appPrefs.setWaypointList(new ArrayList<>(waypoints));
    }

    public void setSelectedWaypoint(int id) {
        libEditor.putInt(selectedWaypointKey, id).commit();
    }

    public boolean isWaypointsChanged() {
        return libPrefs.getBoolean(waypointsChangedKey, false);
    }

    public void setWaypointsChanged(boolean changed) {
        libEditor.putBoolean(waypointsChangedKey, changed).commit();
    }

    // usage limits of the metered features, by the feature's index. -1 means unset.

    public int getItemLimit(int index) {
        // Keys join the prefix and the index, so feature 2's limit lives under item_limit_2.
        return libPrefs.getInt(itemLimitKey + index, -1);
    }

    public void setItemLimit(int index, int limit) {
        libEditor.putInt(itemLimitKey + index, limit).commit();
    }

    public int getUsageLimit(int index) {
        return libPrefs.getInt(usageLimitKey + index, -1);
    }

    public void setUsageLimit(int index, int limit) {
        libEditor.putInt(usageLimitKey + index, limit).commit();
    }

    public int getUsagePeriod(int index) {
        return libPrefs.getInt(usagePeriodKey + index, -1);
    }

    public void setUsagePeriod(int index, int period) {
        libEditor.putInt(usagePeriodKey + index, period).commit();
    }

    public int getUsageCount(int index) {
        // Counts read 0 when absent, unlike the limits and the period, so the first use can be
        // recorded by writing 1.
        return libPrefs.getInt(usageCountKey + index, 0);
    }

    public void setUsageCount(int index, int count) {
        libEditor.putInt(usageCountKey + index, count).commit();
    }

    public long getLastResetTime(int index) {
        // Stored as a long under last_reset_ plus the index; reads 0 when never written.
        return libPrefs.getLong(lastResetTimeKey + index, 0L);
    }

    public void setLastResetTime(int index, long time) {
        libEditor.putLong(lastResetTimeKey + index, time).commit();
    }

    /**
     * Stored key names in lib_prefs.
     */
    public final String acceptedKey = "accepted";
    /**
     * The prefixed keys get a name or index appended, so renaming any of these values leaves data
     * already saved under the old key unread.
     */
    public final String adsRemovedKey = "ads_removed";
    public final String productNamesKey = "product_names";
    public final String productActiveKey = "product_active_";
    public final String productRecurrentKey = "product_recurrent_";
    public final String premiumOptionsKey = "premium_options";
    public final String trialActivatedKey = "trial_activated";
    public final String licenseTypeKey = "license_type";
    public final String activationCodeKey = "activation_code";
    public final String requestIdKey = "request_id";
    public final String userNameKey = "user_name";
    public final String phoneNumberKey = "phone_number";
    public final String lastLatitudeKey = "last_lat";
    public final String lastLongitudeKey = "last_lon";
    public final String dmsInputKey = "dms_input";
    public final String ddmInputKey = "ddm_input";
    public final String locationEnabledKey = "location_enabled";
    public final String gpsRequestedKey = "gps_requested";
    public final String selectedWaypointKey = "selected_waypoint";
    public final String waypointsChangedKey = "waypoints_changed";
    public final String itemLimitKey = "item_limit_";
    public final String usageLimitKey = "usage_limit_";
    public final String usagePeriodKey = "usage_period_";
    public final String usageCountKey = "usage_count_";
    public final String lastResetTimeKey = "last_reset_";
}
