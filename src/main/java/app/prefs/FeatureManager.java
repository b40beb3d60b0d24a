/*
 * Gates feature usage by a count and a time window. Features are kept in a static map keyed by
 * name, which register or defineFeature fill. checkAndUse looks a feature up and first runs
 * resetIfPeriodElapsed, which zeroes the stored count once its period has passed. It then compares
 * the stored count with the limit, incrementing it on success and showing a blocking limit dialog
 * otherwise. Counts, reset times and limits are read and written through AppSettings by the
 * feature's index, and the static appContext supplies resources and dialogs, so it must be an
 * activity context before a dialog is shown.
 */
package app.prefs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.dialog.DialogCallback;
import app.monetize.AppSettings;
import app.resources.StringIds;

import com.braravex.degrees2utm.activities.MainActivity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FeatureManager {
    // The singleton instance of the manager
    public static FeatureManager instance;

    public static Context appContext;

    public static final Map<String, Feature> features = new LinkedHashMap<>();
    public final AppSettings prefs;

    public FeatureManager(Context context){
        appContext = context;
        this.prefs = new AppSettings(context);
        instance = this;
    }

    public static Context getContext(){
        return appContext;
    }

    /**
     * Replaces appContext on every call, even when the existing instance is returned; the
     * constructor also assigns instance, so a direct call to new replaces the singleton.
     */
    public static FeatureManager getInstance(Context context){
        appContext = context;
        if (instance == null) {
            instance = new FeatureManager(context);
        }
        return instance;
    }

    public void register(Feature fe) {
        features.put(fe.getFeatureName(), fe);

    }

    public boolean checkAndUse(String featureName){
        Feature feat = features.get(featureName);
        // An unregistered name is refused without any dialog.
        if(feat == null) return false;

        if(!resetIfPeriodElapsed(featureName, feat)) {
            showLimitDialog(featureName, feat);
            return false;
        }

        int used = prefs.getUsageCount(feat.indexOfFeature());
        int limit = feat.getUsageLimit();

        // Example: with limit 5 and 4 uses stored, the call passes and stores 5; the next call in
        // the same period sees 5 and shows the dialog.
        if (used < limit) {
            incrementUsage(featureName);
            return true;
        } else {
            showLimitDialog(featureName, feat);
            return false;
        }

    }

    public int getItemLimit(String featureName){
        Feature feat = features.get(featureName);
        if (feat != null) {
            return feat.getItemLimit();
        }
        return 0;
    }

    public final void incrementUsage(String featureName){
        Feature feat = features.get(featureName);
        if(feat != null){

            int getUsage = prefs.getUsageCount(feat.indexOfFeature());
            prefs.setUsageCount(feat.indexOfFeature(), getUsage+1);
            getUsage = prefs.getUsageCount(feat.indexOfFeature());
        }

    }

    /**
     * Returns false only when the clock reads earlier than the stored reset time; otherwise it may
     * zero the count, and it returns true.
     */
    public final boolean resetIfPeriodElapsed(String featureName, Feature feat) {
        int periodType = feat.getUsagePeriod(); // from settings

        long now = System.currentTimeMillis();

        long periodMillis;
        // Period codes: 3 is one day, 4 one hour, 9 seven days and 7 thirty days; any other code
        // falls back to 365 days.
        switch (periodType) {
            case 3: // daily
                periodMillis = TimeUnit.DAYS.toMillis(1);
                break;
            case 4: // hourly
                periodMillis = TimeUnit.HOURS.toMillis(1);
                break;
            case 9: // weekly
                periodMillis = TimeUnit.DAYS.toMillis(7);
                break;
            case 7: // monthly
                periodMillis = TimeUnit.DAYS.toMillis(30); // approx
                break;
            default:
                periodMillis = TimeUnit.DAYS.toMillis(365);
        }

        long lastReset = prefs.getLastResetTime(feat.indexOfFeature()); // stored in prefs

        if (now < lastReset) {
            // System clock was set back; usage denied
            return false; // Block usage
        }

        long elapsed = now - lastReset;

        // Example: with a weekly period and the last reset eight days ago, elapsed exceeds seven
        // days, so the count restarts at 0 from now.
        if (elapsed >= periodMillis) {
            // Reset the usage count
            prefs.setUsageCount(feat.indexOfFeature(), 0);

            // Update last reset time to current time
            prefs.setLastResetTime(feat.indexOfFeature(), now);
        }
        return true;

    }

    public void defineFeature(String FeatureName, int limitUsage, int limitItem, int periodUsage){
        Map<String, Feature> featureMap = FeatureManager.features;

        // An existing entry is updated in place; otherwise a new Feature is built with appContext,
        // which writes the given values to storage, and it is then put in the map.
        Feature feat = featureMap.get(FeatureName);
        if(feat != null) {
            feat.setUsageLimit(limitUsage);
            feat.setItemLimit(limitItem);
            feat.setUsagePeriod(periodUsage);
        } else {
            feat = new Feature(FeatureName, limitUsage, limitItem, periodUsage, FeatureManager.appContext);
            featureMap.put(FeatureName, feat);
        }

    }



    public final void showLimitDialog(String featureName, Feature feat) {
        String period;

        // Unknown period codes are labelled daily here.
        switch (feat.getUsagePeriod()){
            case 3:
                period = "daily";
                break;
            case 4:
                period = "hourly";
                break;
            case 9:
                period = "weekly";
                break;
            case 7:
                period = "monthly";
                break;
            default:
                period = "daily";
        }


        // The resource string receives the period label, the usage limit and the name with
        // underscores turned into spaces, in that order.
        String message = String.format(Locale.ENGLISH,
                getContext().getResources().getString(StringIds.limitReachedMessage),
                period, feat.getUsageLimit(), featureName.replace("_", " "));



        new AlertDialog.Builder(getContext())
                .setTitle(StringIds.limitReachedTitle).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK opens the purchase info dialog through the main activity instance,
                        // registering a purchase callback first.
                        MainActivity.getInstance().setPurchaseListener(new DialogCallback() {

                            @Override
                            public void onResult(String product) {
                                if(product.contentEquals("grid_conversion_monthly_subs") || product.contentEquals("grid_conversion_yearly_subs")){
                                }
                            }
                        }).showInfoDialog(getContext(), "", getContext().getResources().getString(StringIds.upgradePrompt));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).create().show();

    }

}
