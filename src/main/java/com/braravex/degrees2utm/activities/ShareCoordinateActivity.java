/*
 * Lets the user pick which stored forms of one coordinate to share, then sends them as plain text
 * through the system share chooser. onCreate reads every value from AppSettings once and writes
 * each value into its checkbox label. Each box's listener adds or removes that box in
 * selectedBoxes under its view id. The select-all box uses setAllChecked, so its changes reach
 * selectedBoxes through those same listeners. The share button builds the text from the note, the
 * selected values in a fixed order, the map URL and the "details" extra, then opens the chooser
 * and finishes; with nothing selected it only shows a toast.
 */
package com.braravex.degrees2utm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selvotra.core.views.CustomEditText;

import app.crash.CrashHandler;

import app.prefs.AppLinks;

import app.monetize.AppSettings;

import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;

import java.util.HashMap;

public class ShareCoordinateActivity extends Activity {

    /**
     * Holds each checked box under its view id, and a key being present is what puts that format
     * in the shared text. containsKey with an Ids constant matches because each box was found by
     * that same id. Re-checking a box replaces its entry, so no box is held twice.
     */
    public final HashMap selectedBoxes = new HashMap();
    /**
     * Appended after everything else when not empty; stays empty when the intent has no "details"
     * extra.
     */
    public String details = "";
    public CheckBox selectAllCheckBox;
    public CheckBox gcsCheckBox, ddCheckBox, dmsCheckBox, utmCheckBox, pointCheckBox, urlCheckBox;
    public CustomEditText notesEditText;
    public Context context;
    public AppSettings settings;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(Strings.shareCoordinateLayout);

        // Register the crash handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        context = this;
        settings = new AppSettings(this);

        Intent intent = getIntent();
        if (intent.hasExtra("details")) details = intent.getStringExtra("details");

        // URL
        String[] split = settings.getString("results_format_wgs84").split(", ");
        // Expects the stored WGS84 result to hold at least two parts separated by comma and space,
        // latitude first; "12.5, -3.25" gives lat=12.5&lon=-3.25.
        String url = "https://maps.app.example/?lat=" + split[0] + "&lon=" + split[1];
        // Read once here and captured by the share listener, so the shared text matches the labels
        // even if the settings change while the screen is open.
        final String gcsValue = settings.getString(context.getString(StringIds.gcsKey));
        final String ddValue = settings.getString(context.getString(StringIds.ddKey));
        final String dmsValue = settings.getString(context.getString(StringIds.dmsKey));
        final String utmValue = settings.getString(context.getString(StringIds.utmKey));
        final String pointValue = settings.getString(context.getString(StringIds.pointKey));

        // Note
        notesEditText = findViewById(Ids.notesEditText);

        // Select all togle
        selectAllCheckBox = findViewById(Ids.selectAllCheckBox);
        // Sets every format box to the same state, which fires each box's own listener and updates
        // selectedBoxes.
        selectAllCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { setAllChecked(isChecked); }
        });

        // Check boxes
        gcsCheckBox = findViewById(Ids.gcsCheckBox);
        // Shows the name, the datum in brackets and, on a second line, the exact value that will
        // be shared.
        gcsCheckBox.setText(context.getString(StringIds.gcsLabel) + " (" + settings.getGcs().getDatum().getName() + ")" + "\n" + gcsValue);
        gcsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedBoxes.put(buttonView.getId(), buttonView);
                else selectedBoxes.remove(buttonView.getId());
            }
        });

        dmsCheckBox = findViewById(Ids.dmsCheckBox);
        dmsCheckBox.setText(context.getString(StringIds.dmsLabel) + "\n" + dmsValue);
        dmsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedBoxes.put(buttonView.getId(), buttonView);
                else selectedBoxes.remove(buttonView.getId());
            }
        });

        ddCheckBox = findViewById(Ids.ddCheckBox);
        ddCheckBox.setText(context.getString(StringIds.ddLabel) + "\n" + ddValue);
        ddCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedBoxes.put(buttonView.getId(), buttonView);
                else selectedBoxes.remove(buttonView.getId());
            }
        });

        utmCheckBox = findViewById(Ids.utmCheckBox);
        // This prefix is a literal, followed by the UTM datum name rather than the geographic one.
        utmCheckBox.setText("UTM (" + settings.getUtmDatum().getName() + ")\n" + utmValue);
        utmCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedBoxes.put(buttonView.getId(), buttonView);
                else selectedBoxes.remove(buttonView.getId());
            }
        });

        pointCheckBox = findViewById(Ids.pointCheckBox);
        pointCheckBox.setText(context.getString(StringIds.pointLabel) + "\n" + pointValue);
        pointCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedBoxes.put(buttonView.getId(), buttonView);
                else selectedBoxes.remove(buttonView.getId());
            }
        });

        urlCheckBox = findViewById(Ids.urlCheckBox);
        urlCheckBox.setText(url);
        urlCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedBoxes.put(buttonView.getId(), buttonView);
                else selectedBoxes.remove(buttonView.getId());
            }
        });

        // Button
        findViewById(Ids.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note comes first, with a blank line after it only when it is not empty.
                String messageBody = notesEditText.getText().toString();
                if (!messageBody.isEmpty()) messageBody += "\n\n";

                new AppLinks(getActivityContext()).playStoreUrl();

                // One GCS header with the datum name comes before the geographic blocks when any
                // of the three is selected; the note "Camp" with GCS and URL checked gives "Camp",
                // a blank line, the header, the GCS label and value, a blank line, then the URL.
                if (selectedBoxes.containsKey(Ids.gcsCheckBox) ||
                    selectedBoxes.containsKey(Ids.dmsCheckBox) ||
                    selectedBoxes.containsKey(Ids.ddCheckBox)) {
                    messageBody += "GCS (" + getSettings().getGcs().getDatum().getName() + ")\n";
                }
                // Blocks keep the order GCS, DMS, DD, UTM, point, whatever order the boxes were
                // checked in.
                if (selectedBoxes.containsKey(Ids.gcsCheckBox)) {
                    messageBody += getActivityContext().getString(StringIds.gcsLabel) + ":\n" + gcsValue + "\n\n";
                }
                if (selectedBoxes.containsKey(Ids.dmsCheckBox)) {
                    messageBody += getActivityContext().getString(StringIds.dmsLabel) + ":\n" + dmsValue + "\n\n";
                }
                if (selectedBoxes.containsKey(Ids.ddCheckBox)) {
                    messageBody += getActivityContext().getString(StringIds.ddLabel) + ":\n" + ddValue + "\n\n";
                }
                if (selectedBoxes.containsKey(Ids.utmCheckBox)) {
                    messageBody += "UTM " + getSettings().getUtmDatum().getName() + ":\n" + utmValue + "\n\n";
                }
                if (selectedBoxes.containsKey(Ids.pointCheckBox)) {
                    messageBody += getActivityContext().getString(StringIds.pointLabel) + ":\n" + pointValue + "\n\n";
                }

                // If nothing is selected, show a message
                if (selectedBoxes.isEmpty()) {
                    // The text built above is dropped here; the URL box alone still counts as a
                    // selection.
                    Toast toast = Toast.makeText(getActivityContext(), getActivityContext().getString(StringIds.nothingSelected), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);

                    if (selectedBoxes.containsKey(Ids.urlCheckBox)) {
                        messageBody += url + "\n\n";
                    }
                    // getStringExtra can return null when the extra exists without a string value.
                    if (getDetails() != null && !getDetails().isEmpty()) {
                        messageBody += getDetails() + "\n\n";
                    }

                    sharingIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                    sharingIntent.setType("text/plain");

                    // Finishing right after starting the chooser closes this screen.
                    startActivity(Intent.createChooser(sharingIntent, getString(StringIds.shareChooserTitle)));
                    finish();
                }
            }
        });

        // Close button
        findViewById(Ids.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private Context getActivityContext() {
        return context;
    }

    private AppSettings getSettings() {
        return settings;
    }

    private String getDetails() {
        return details;
    }

    /**
     * setChecked fires a box's listener only when its state changes, and all six boxes are set, so
     * selectedBoxes ends holding all six or none.
     */
    public final void setAllChecked(boolean isChecked) {
        gcsCheckBox.setChecked(isChecked);
        ddCheckBox.setChecked(isChecked);
        dmsCheckBox.setChecked(isChecked);
        utmCheckBox.setChecked(isChecked);
        pointCheckBox.setChecked(isChecked);
        urlCheckBox.setChecked(isChecked);
    }

}
