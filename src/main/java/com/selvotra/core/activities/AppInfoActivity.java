package com.selvotra.core.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppInfo;
import app.prefs.AppPrefs;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;

import java.util.Calendar;

import app.ads.BaseActivity;

public class AppInfoActivity extends BaseActivity {
    public final AppInfo infoHelper = new AppInfo();
    public TextView copyrightView;
    public TextView trialView;
    public Activity activity;
    public AppPrefs licenseHelper;

    public static TextView getTrialView(AppInfoActivity appInfoActivity) {
        return appInfoActivity.trialView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Strings.activityAppInfo);
        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        // Not null here because the toolbar was installed as the action bar on the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        licenseHelper = new AppPrefs(this);
        activity = this;
        copyrightView = findViewById(Ids.copyrightText);

        trialView = findViewById(Ids.versionText);
        trialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String trialLabel = AppInfoActivity.getTrialView(AppInfoActivity.this).getText().toString();
                if (trialLabel.endsWith("- trial")) {
                }
            }
        });
        // The end year comes from the device clock when the screen is created, so the range grows
        // by itself while the start year stays fixed.
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final String yearRange = "\u00A9 2014 - " + currentYear;
        // Parts are joined with single spaces: year range, owner string, then suffix string.
        final String copyrightText = yearRange + " " + activity.getString(StringIds.copyrightOwner) + " " + getString(StringIds.copyrightSuffix);
        copyrightView.setText(copyrightText);
        final String version = activity.getString(StringIds.versionLabel) + " " + infoHelper.getVersionName(this);
        trialView.setText(version);
        TextView packageTextView = findViewById(Ids.packageNameText);
        packageTextView.setText(getPackageName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow arrives as android.R.id.home; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are shown.
        return true;
    }
}
