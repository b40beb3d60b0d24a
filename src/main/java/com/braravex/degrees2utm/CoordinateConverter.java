/*
 * Application subclass that, at startup, exposes itself statically, creates preferences and stores
 * the mobile network's country code in them.
 */
package com.braravex.degrees2utm;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import app.prefs.AppPrefs;

public class CoordinateConverter extends Application {


    public AppPrefs prefs;
    public static Context context;
    public static CoordinateConverter instance;

    /**
     * Returns the object saved by onCreate; if called earlier, creates and keeps a new one.
     */
    public static CoordinateConverter getInstance() {
        if (instance==null){
            instance = new CoordinateConverter();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;
        prefs = new AppPrefs(this);
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE));
        // Country code of the network the device is registered on.
        String countryCodeValue = telephonyManager.getNetworkCountryIso();

         prefs.setIso(countryCodeValue);
    }
}
