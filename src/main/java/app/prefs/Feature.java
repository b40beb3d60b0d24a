/*
 * Wraps one named feature's quotas (usage count limit, item limit and usage period code). These
 * are stored in AppSettings under an integer index, found by looking the name up in a shared list
 * of localized feature names. The getters and setters resolve that index on each call, so
 * featureName must be set before any of them run. One constructor fills unset stored values from
 * Defaults, and the other overwrites them with explicit values; FeatureManager reads these values
 * when it gates usage.
 */
package app.prefs;

import android.content.Context;

import app.monetize.AppSettings;
import app.resources.StringIds;

import java.util.ArrayList;
import java.util.List;

public class Feature {
    public final Context context;
    public final AppSettings prefs;
    public String featureName;
    public Defaults defaults;

    /**
     * Shared across all instances and filled once, from the resources of whichever context first
     * calls indexOfFeature.
     */
    public static final List names = new ArrayList();

    public String getFeatureName() {
        return featureName;
    }

    // Index of this feature in the list of known feature names
    public int indexOfFeature(){
        // The insertion order fixes each feature's storage index, for example trackingFeature is
        // 5; a name not in the list yields -1, which is still passed to AppSettings.
        if(names.isEmpty()){
            names.add(this.context.getResources().getString(StringIds.geocubeFeature));
            names.add(this.context.getResources().getString(StringIds.singularFeature));
            names.add(this.context.getResources().getString(StringIds.bulkConvertFeature));
            names.add(this.context.getResources().getString(StringIds.bulkForwardFeature));
            names.add(this.context.getResources().getString(StringIds.bulkReverseFeature));
            names.add(this.context.getResources().getString(StringIds.trackingFeature));
            names.add(this.context.getResources().getString(StringIds.trackFeature));
            names.add(this.context.getResources().getString(StringIds.signingFeature));
        }

        return names.indexOf(featureName);
    }

    public int getItemLimit(){
        return prefs.getItemLimit(indexOfFeature());
    }

    public int getUsageLimit(){
        return prefs.getUsageLimit(indexOfFeature());
    }

    public int getUsagePeriod(){
        return prefs.getUsagePeriod(indexOfFeature());
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setItemLimit(int n){
        prefs.setItemLimit(indexOfFeature(), n);
    }

    public void setUsageLimit(int n){
        prefs.setUsageLimit(indexOfFeature(), n);
    }

    public void setUsagePeriod(int n){
        prefs.setUsagePeriod(indexOfFeature(), n);
    }

    @Override
    public String toString() {

        return "Feature{" +
                "featureName=" + featureName +
                ", usageLimit=" + getUsageLimit() +
                ", itemLimit=" + getItemLimit() +
                ", usagePeriod=" + getUsagePeriod() +
                '}';
    }

    /**
     * Fallbacks by feature name: geocube gets itemLimit 10, while bulk convert and singular keep
     * itemLimit 0, all three with usageLimit 5 and period code 9 (weekly in FeatureManager); any
     * other name gets usageLimit 20 and period 3 (daily).
     */
    public class Defaults{

        public int usageLimit = 5;
        public int itemLimit = 0;
        public int usagePeriod = 9;

        public Defaults(String featureName, Context context){
            if(featureName.contentEquals(context.getString(StringIds.geocubeFeature)))
                itemLimit = 10;
            else if(featureName.contentEquals(context.getString(StringIds.bulkConvertFeature)) || featureName.contentEquals(context.getString(StringIds.singularFeature)))
                itemLimit = 0;
            else {
                usageLimit = 20;
                usagePeriod = 3;
            }

        }

        public int getItemLimit(){
            return itemLimit;
        }

        public int getUsageLimit(){
            return usageLimit;
        }

        public int getUsagePeriod() {
            return usagePeriod;
        }
    }


    public Feature(String featureName, Context context){
        this.context = context;
        this.prefs = new AppSettings(context);

        setFeatureName(featureName);

        // Load default values
        defaults = new Defaults(featureName, context);


        // Load custom values
        int customUsageLimit = getUsageLimit();
        // A stored -1 is treated as unset and replaced by the default; any other stored value is
        // written back unchanged.
        setUsageLimit(customUsageLimit == -1? defaults.getUsageLimit() : customUsageLimit);

        int customItemLimit = getItemLimit();
        setItemLimit(customItemLimit == -1? defaults.getItemLimit() : customItemLimit);

        int customUsagePeriod = getUsagePeriod();
        setUsagePeriod(customUsagePeriod == -1? defaults.getUsagePeriod() : customUsagePeriod);

        AppLog.logWarning("_feature", toString());
    }

    public Feature(String featureName, int limitUsage, int limitItem, int periodUsage, Context context){
        this.context = context;
        this.prefs = new AppSettings(context);

        setFeatureName(featureName);
        // Writes the given values straight to storage, replacing whatever was stored before.
        setItemLimit(limitItem);
        setUsagePeriod(periodUsage);
        setUsageLimit(limitUsage);

        AppLog.logWarning("_feature", toString());
    }
}
