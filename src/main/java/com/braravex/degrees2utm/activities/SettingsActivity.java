/*
 * Hosts the settings screens: a root preference list inside a container, with sub-screens swapped
 * in on demand and kept on the back stack. onPreferenceStartFragment maps the tapped preference's
 * key to one of the nested fragment classes, passes the preference extras as arguments, and titles
 * the toolbar after that preference. The back stack listener and onSupportNavigateUp bring the
 * root title and screen back. The nested fragments read and write app settings through the static
 * AppSettings and PushClient that getBilling and getPushClient expose, so they depend on this
 * activity's onCreate having run. Screens cover coordinate systems, display format and precision,
 * support links, and premium unlocking with code redemption.
 */
package com.braravex.degrees2utm.activities;

import app.updates.PushClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ads.BaseActivity;
import app.dialog.DialogCallback;
import app.monetize.AppSettings;
import app.prefs.AppLinks;
import app.prefs.AppUtils;
import app.resources.R;
import elevation.SelectorDialog;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import com.selvotra.core.activities.AppInfoActivity;
import com.selvotra.core.activities.ContactActivity;
import com.selvotra.core.views.CustomEditText;

import java.util.Arrays;

/**
 * Activity which displays a set of settings to the user, backed by a set of
 * {@link Preference} objects.
 */
public class SettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Entry values and labels for the precision list. Each value's index equals its number, so the
     * code that sets the summaries can index getEntries() with the parsed value: "5" is at index
     * 5.
     */
    private static final CharSequence[] precisionValues = new CharSequence[] {
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "10",
            "11",
            "12",
            "13"
    };

    /**
     * Same length as precisionValues. No list shows these: the precision list labels its decimal
     * places with precisionValues itself.
     */
    private static final CharSequence[] intervalValues = new CharSequence[] {
            "10",
            "15",
            "20",
            "30",
            "60",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9"
    };

    /**
     * Static so the nested fragments can reach them through getBilling and getPushClient. Both
     * stay null until onCreate of this activity has run.
     */
    private static AppSettings billing;
    private static PushClient pushClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which rebuilds restored sub-screens that read it through
        // getBilling. Replaces any AppSettings left from an earlier instance, because the field
        // is static.
        billing = new AppSettings(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        // Fetched after super.onCreate; onResume resumes its pinging whenever the screen comes
        // back.
        pushClient = PushClient.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(null);
        getSupportActionBar().setTitle(getString(R.string.settingsTitle));

        // On first creation, only the root screen is added. After recreation the fragment manager
        // restores whichever screen was showing, so only the saved title is put back.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settingsContainer, new RootPreferencesFragment())
                    .commit();
        } else {
            // Reads the value that onSaveInstanceState stored under the "Settings" key.
            getSupportActionBar().setTitle(savedInstanceState.getCharSequence("Settings"));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // An empty back stack means the root screen is showing again, so the generic
                // settings title is restored.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportActionBar().setTitle(getString(R.string.settingsTitle));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pushClient != null) pushClient.resumePinging();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key that onCreate reads back after recreation.
        savedInstanceState.putCharSequence("Settings", getTitle());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first leaves a sub-screen when one is on the back stack. Only from the root screen
        // does it finish the activity.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Called by the preference library when a preference that names a fragment is tapped on any of
     * the screens.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        final String key = pref.getKey();
        Fragment fragment = null;
        // Keys are compared with string resources. A preference that opens a sub-screen has to
        // carry one of these six keys, or fragment stays null when setArguments is called.
        if (key.contentEquals( getString(R.string.crsKey))) {
            fragment = new CrsPreferencesFragment();
        } else if (key.contentEquals(getString(R.string.extraKey))) {
            fragment = new ExtraPreferencesFragment();
        } else if (key.contentEquals(getString(R.string.displayKey))) {
            fragment = new DisplayPreferencesFragment();
        } else if (key.contentEquals(getString(R.string.generalKey))) {
            fragment = new GeneralPreferencesFragment();
        } else if (key.contentEquals(getString(R.string.supportKey))) {
            fragment = new SupportPreferencesFragment();
        } else if (key.contentEquals(getString(R.string.premiumKey))) {
            fragment = new PremiumPreferencesFragment();
        }
        // The tapped preference's extras become the new fragment's arguments, and
        // setTargetFragment records the screen that was tapped.
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsContainer, fragment)
                .addToBackStack(null)
                .commit();
        // The title comes from the tapped preference; the back stack listener resets it once the
        // stack is empty again.
        getSupportActionBar().setTitle(pref.getTitle());
        return true;
    }

    public static class RootPreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

    /**
     * Shows and edits the geographic and projected coordinate systems. One SelectorDialog serves
     * both preferences: show(false, ...) for the geographic one and show(true, ...) for the
     * projected one. Its listener then writes the chosen system's name into the matching summary.
     */
    public static class CrsPreferencesFragment extends PreferenceFragmentCompat {
        private SelectorDialog crsPicker;
        private Preference formatPreference;
        private Preference utmPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.crs_preferences, rootKey);
            final Context context = getActivity();
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("CRS");
            crsPicker = new SelectorDialog(context);
            // The listener is set before the two preference fields are assigned. It only runs
            // after a pick that follows a preference tap, and by then both fields hold their
            // preferences.
            crsPicker.setListener(new SelectorDialog.SelectionListener() {
                @Override
                public void onDatumChosen(GeogCoordSystem geogCoordSystem) {
                    formatPreference.setSummary(geogCoordSystem.getName());
                }

                @Override
                public void onFeatureChosen(ProjectedCoordSystem projectedCoordSystem) {
                    utmPreference.setSummary(projectedCoordSystem.getName());
                }
            });

            formatPreference = findPreference(context.getString(R.string.geogCrsKey));
            // Summaries start from the systems stored in AppSettings; the selector listener
            // replaces them after a new choice.
            GeogCoordSystem geogCoord = getBilling().getGeogCrs();
            formatPreference.setSummary(geogCoord.getName());
            formatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    crsPicker.show(false, true, false);
                    return true;
                }
            });

            utmPreference = findPreference(context.getString(R.string.utmCrsKey));
            ProjectedCoordSystem projectedCoord = getBilling().getProjectedCrs();
            utmPreference.setSummary(projectedCoord.getName());
            utmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    crsPicker.show(true, true, false);
                    return true;
                }
            });
        }
    }

    public static class ExtraPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.extra_preferences, rootKey);
        }
    }

    public static class DisplayPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.display_preferences, rootKey);

            final Activity activity = getActivity();

            // Entries and values come from array resources, and setValue selects the stored
            // format. The change listener stores the new value in AppSettings under
            // formatSettingKey and uses it as an index into the entries. So each value has to be
            // the decimal index of its own entry.
            final ListPreference formatList = findPreference(activity.getString(R.string.formatKey));
            formatList.setEntries(activity.getResources().getStringArray(R.array.format_entries));
            formatList.setEntryValues(activity.getResources().getStringArray(R.array.format_values));
            formatList.setValue(getBilling().getFormat());
            formatList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String formatValue = (String) newValue;
                    getBilling().putString(activity.getString(R.string.formatSettingKey), formatValue);
                    // For example, the value "2" parses to 2 and shows the third entry's label as
                    // the summary.
                    String newSummary = (String) formatList.getEntries()[Integer.parseInt(formatValue)];
                    formatList.setSummary(newSummary);
                    return true;
                }
            });
            // The initial summary is the entry that matches the value set above.
            formatList.setSummary(formatList.getEntry());

            final ListPreference precisionPreference = findPreference(activity.getString(R.string.precisionKey));
            // The stored precision as text; for example, 6 becomes "6".
            String precision = String.valueOf(getBilling().getPrecision());
            precisionPreference.getValue();
            // Non-premium users get indices 0 to 3: precision "0" to "3".
            if (!getBilling().isPremium()) {
                precisionPreference.setEntryValues(Arrays.copyOfRange(precisionValues, 0, 4));
                precisionPreference.setEntries(Arrays.copyOfRange(precisionValues, 0, 4));
            } else {
                precisionPreference.setEntryValues(precisionValues);
                precisionPreference.setEntries(precisionValues);
            }
            // Without premium only the first four entries exist
            if (!getBilling().isPremium() && Integer.parseInt(precision) >= 4) {
                precision = "0";
            }
            // Value and index are the same, so precision "3" uses entry 3, whose label is "3". For
            // a non-premium user a stored 6 has already become "0" just above, so the index stays
            // inside the four-entry array.
            precisionPreference.setSummary(precisionPreference.getEntries()[Integer.parseInt(precision)]);
            precisionPreference.setDefaultValue(precision);
            // setValue saves the possibly reduced precision under this preference's key.
            precisionPreference.setValue(precision);
            // Only refreshes the summary. Returning true lets the preference save the new value
            // itself.
            precisionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newPrecision = (String) newValue;
                    precisionPreference.setSummary(precisionPreference.getEntries()[Integer.parseInt(newPrecision)]);
                    return true;
                }
            });
        }
    }

    public static class GeneralPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.general_preferences, rootKey);
        }
    }

    /**
     * Support screen: its three preferences open the app info screen, the privacy policy through
     * AppLinks, and the contact screen. Each listener returns true to mark the click as handled.
     */
    public static class SupportPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.support_preferences, rootKey);

            final Activity activity = getActivity();
            Preference preference = findPreference(activity.getString(R.string.infoKey));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(activity, AppInfoActivity.class));
                    return true;
                }
            });

            preference = findPreference(activity.getString(R.string.privacyKey));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppLinks links = new AppLinks(activity);
                    links.openPrivacyPolicy();
                    return true;
                }
            });

            preference = findPreference(activity.getString(R.string.contactKey));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(activity, ContactActivity.class));
                    return true;
                }
            });
        }
    }

    /**
     * Premium screen. The unlock preference is always there. The redeem, trial request and
     * subscriptions preferences come from a second XML, added only when AppSettings enables
     * premium options.
     */
    public static class PremiumPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.premium_settings, rootKey);

            Preference preference = findPreference(getActivity().getString(R.string.unlockKey));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the purchase dialog through MainActivity, whose instance has to exist;
                    // the callback ignores the result.
                    MainActivity.getInstance().setPurchaseListener(new DialogCallback() {
                        public void onResult(String message) {
                        }
                    }).showInfoDialog(getActivity(), "", getActivity().getString(R.string.unlockMessage));
                    return true;
                }
            });

            if (getBilling().isPremiumOptionsEnabled()) {
                addPreferencesFromResource(R.xml.premium_options);
                // This key and the two below are looked up only after premium_options has been
                // added to the screen.
                preference = findPreference(getActivity().getString(R.string.redeemKey));
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final LayoutInflater inflater = getActivity().getLayoutInflater();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // setCancelable(false) means back and outside taps do nothing, so only the
                        // OK and Cancel handlers below close the dialog.
                        builder.setCancelable(false).setTitle(null);
                        View dialogLayout = inflater.inflate(R.layout.activation, null);
                        builder.setView(dialogLayout);
                        final AlertDialog dialog = builder.create();

                        final CustomEditText codeInput = dialogLayout.findViewById(R.id.codeEditText);
                        final CheckBox termsCheckBox = dialogLayout.findViewById(R.id.termsCheckBox);


                        dialogLayout.findViewById(R.id.termsTextView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showAlert(getActivity().getString(R.string.termsTitle), getActivity().getString(R.string.termsMessage), getActivity());
                            }
                        });

                        dialogLayout.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String code = codeInput.getText().toString().trim();
                                // Checks run in this order: an empty code marks the field, an
                                // unticked terms box shows an alert, and only then is the code
                                // redeemed.
                                if (!code.isEmpty()) {
                                    if (termsCheckBox.isChecked()) {
                                        // Index 0 of the result holds the message shown to the
                                        // user. A message containing "Invalid code" counts as
                                        // failure and only shows a toast; on success, index 1 is
                                        // sent as the push event value.
                                        String[] result = getBilling().redeemCode(code);
                                        final String message = result[0];
                                        if (message.contains("Invalid code")) {
                                            AppUtils.showToast(message, getActivity());
                                        } else {
                                            if (getPushClient() != null) {
                                                getPushClient().sendEvent("Settings", getActivity().getString(R.string.codeLabel), result[1]);
                                            }
                                            // A license type starting with the trial prefix marks
                                            // the trial as activated. In every success case the
                                            // stored activation code is then cleared to an empty
                                            // string.
                                            if (getBilling().getLicenseType().startsWith(getActivity().getString(R.string.trialPrefix))) {
                                                getBilling().setTrialActivated(true);
                                            }
                                            getBilling().setActivationCode("");
                                            AppUtils.showAlert("Info", message, getActivity());
                                        }
                                        // Closes the dialog after every redeem attempt, valid or
                                        // not, but not when the code is empty or the terms box is
                                        // unticked.
                                        dialog.dismiss();
                                    } else {
                                        AppUtils.showAlert("Stop", "To proceed you must read the Terms and Conditions. Tick the checkbox if you agree.", getActivity());
                                    }
                                } else {
                                    codeInput.setError(getActivity().getString(R.string.errorEmptyField));
                                    codeInput.requestFocus();
                                }
                            }
                        });
                        dialogLayout.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });

                preference = findPreference(getActivity().getString(R.string.trialRequestKey));
                // Disabled when AppSettings reports that a trial has already been requested.
                preference.setEnabled(!getBilling().isTrialRequested());
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Prefilled message body for the contact form that MainActivity opens.
                        final String body = "Hi " + getActivity().getString(R.string.teamName) + " Team\n\n" +
                                "I'm currently using your app and would love to try out the premium features.\n\n" +
                                "Could i please request a trial period to explore what they offer?";
                        MainActivity.getInstance().showContactForm(getActivity(), false, body);
                        return true;
                    }
                });

                preference = findPreference(getActivity().getString(R.string.subscriptionsKey));
                // Hidden unless AppSettings reports a subscription; the click listener is attached
                // either way.
                if (!getBilling().hasSubscription()) {
                    preference.setVisible(false);
                }
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_VIEW hands the subscriptions web address to whichever app on the
                        // device handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions"));
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Null until SettingsActivity.onCreate has run. Fragments call this from onCreatePreferences.
     */
    public static AppSettings getBilling() {
        return billing;
    }

    /**
     * The redeem handler checks this for null before sending an event, and onResume checks the
     * field the same way.
     */
    public static PushClient getPushClient() {
        return pushClient;
    }
}
