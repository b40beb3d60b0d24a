/*
 * Walks the settings screens as a user would. setUp opens MainActivity and accepts its first
 * prompt. openSettings taps a converter tile and its navigation button, then builds
 * SettingsActivity from the intent that was started. tap finds a view by its visible text and
 * clicks it or its nearest clickable ancestor, and summary reads a preference's summary back.
 * Choices made in settings are checked again on the tiles and waypoint list of the same
 * MainActivity, which lives for the whole test.
 */
package com.braravex.degrees2utm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braravex.degrees2utm.R;
import com.selvotra.core.activities.AppInfoActivity;
import com.selvotra.core.activities.ContactActivity;

import app.model.Waypoint;
import app.monetize.AppSettings;
import notes.NoteWriter;
import notes.NotesDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings opened from a converter's navigation button, and About and Contact reached from its
 * support screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Built in setUp; it hosts the tiles and records the intents they start.
     */
    private MainActivity main;
    /**
     * Set by openSettings; summary and screen read from it, so they need openSettings first.
     */
    private SettingsActivity settings;

    /**
     * Static so the static tap helper can call it after each click.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.accept_button).performClick();
        idle();
    }

    private void tapTile(int i) {
        // Builds the adapter's view for position i and clicks its container; idle then lets the
        // tile's screen replace the grid.
        GridView grid = main.findViewById(R.id.gridView);
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
    }

    /** The Datum Transform tile, then its navigation button: MainActivity starts Settings. */
    private void openSettings() {
        tapTile(7);
        main.findViewById(R.id.navigationButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the navigation button started anything other than SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
    }

    static View withText(View v, String text) {
        // Depth-first: a TextView matches only when its whole text equals the argument;
        // contentEquals compares against any CharSequence the view holds.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children are searched in order, and the first match found wins.
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row or button that shows text, in the top dialog when one shows. */
    static void tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the latest dialog while it shows, so buttons such as OK are found there; once
        // it is dismissed, the activity's window is searched.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        View v = withText(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private String summary(String title) {
        // The summary is taken from the title's parent, which must also hold the view with
        // android.R.id.summary.
        ViewGroup row = (ViewGroup) withText(settings.getWindow().getDecorView(), title).getParent();
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private Fragment screen() {
        // The fragment now in settingsContainer, which is the sub-screen being shown.
        return settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    private static void pick(Dialog dialog, int spinner, String entry) {
        // Selects the entry whose toString equals the argument. idle lets the selection act before
        // the next pick, which matters when the datum pick follows the layer pick.
        AdapterView<?> list = dialog.findViewById(spinner);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i).toString())) list.setSelection(i);
        }
        idle();
    }

    @Test
    public void everySubScreenOpensFromItsKey() {
        openSettings();
        // Each row holds the key tapped on the root screen, the fragment class expected in the
        // container, and the action bar title it sets.
        String[][] screens = {{"Coordinate systems", "CrsPreferencesFragment", "CRS"},
                {"Display", "DisplayPreferencesFragment", "Display"},
                {"General", "GeneralPreferencesFragment", "General"},
                {"Map and GPS", "ExtraPreferencesFragment", "Map and GPS"},
                {"Premium", "PremiumPreferencesFragment", "Premium"},
                {"Support", "SupportPreferencesFragment", "Support"}};
        for (String[] s : screens) {
            tap(settings, s[0]);
            assertEquals(s[1], screen().getClass().getSimpleName());
            assertEquals(s[2], settings.getSupportActionBar().getTitle().toString());
            // Up from a sub-screen returns to the root, titled Settings; up from the root finishes
            // the activity, as checked after the loop.
            settings.onSupportNavigateUp();
            idle();
            assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        }
        settings.onSupportNavigateUp();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void crsChoiceIsTheSystemTheConvertersUse() {
        openSettings();
        tap(settings, "Coordinate systems");
        assertEquals("WGS 84, World", summary("Geographic coordinate system"));
        tap(settings, "Geographic coordinate system");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The layer is chosen before the datum, then OK is tapped inside the dialog because tap
        // searches the showing dialog first.
        pick(dialog, R.id.layerSpinner, "Arc 1950");
        pick(dialog, R.id.datumSpinner, "Mean Solution");
        tap(settings, "OK");
        assertEquals("Arc 1950, Mean Solution", summary("Geographic coordinate system"));
        tap(settings, "Projected coordinate system");
        // Only the layer is picked for the projected system, yet its summary also ends in Mean
        // Solution.
        pick(ShadowDialog.getLatestDialog(), R.id.layerSpinner, "Arc 1950");
        tap(settings, "OK");
        assertEquals("Arc 1950, Mean Solution", summary("Projected coordinate system"));

        // Back on the main activity returns to the grid; tile 3 then shows the chosen datum in
        // both its text and its label.
        main.onBackPressed();
        idle();
        tapTile(3);
        assertEquals("Arc 1950", ((TextView) main.findViewById(R.id.datum_text)).getText().toString());
        assertEquals("Datum (Arc 1950)", ((TextView) main.findViewById(R.id.datum_label)).getText().toString());
    }

    @Test
    public void displayFormatAndPrecisionChangeWhatIsShown() {
        // A stored waypoint at 12.3456789, -45.6789012 gives the list on tile 10 a row to format.
        new NoteWriter().insertNote(new NotesDbHelper(main), new Waypoint(0, "Camp", "tent", null, 12.3456789, -45.6789012, 0));
        openSettings();
        tap(settings, "Display");
        assertEquals("Decimal degrees", summary("Coordinate format"));
        tap(settings, "Coordinate format");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals("UTM", summary("Coordinate format"));
        assertEquals("3", summary("Decimal places"));
        tap(settings, "Decimal places");
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Without premium the precision list has four choices, and item 1 is "1".
        assertEquals(4, choices.getCount());
        assertEquals("1", choices.getItemAtPosition(1).toString());
        choices.performItemClick(null, 1, 1);
        idle();
        assertEquals("1", summary("Decimal places"));

        main.onBackPressed();
        idle();
        tapTile(4);
        ((EditText) main.findViewById(R.id.coordinateInput)).setText("23PMP2618964872");
        main.findViewById(R.id.convertButton).performClick();
        idle();
        // With one decimal place, the reference typed on tile 4 converts to 12.3, -45.7.
        assertEquals("12.3,  -45.7", ((TextView) main.findViewById(R.id.latLonText)).getText().toString());
        main.onBackPressed();
        idle();
        tapTile(10);
        View row = ((ListView) main.findViewById(R.id.listView)).getChildAt(0);
        // The same stored waypoint now appears in the list in UTM form: zone, band, easting,
        // northing.
        assertEquals("23 P 426189 1364872", ((TextView) row.findViewById(R.id.coordinatesText)).getText().toString());
    }

    @Test
    public void subScreenIsRebuiltAfterProcessDeath() {
        openSettings();
        tap(settings, "Display");
        Bundle state = new Bundle();
        // The state is saved while Display is shown, so the rebuilt activity must restore that
        // sub-screen from the bundle alone.
        settings.onSaveInstanceState(state);
        // a new process starts without the settings store of the old one
        ReflectionHelpers.setStaticField(SettingsActivity.class, "billing", null);
        // setup(state) passes the bundle on create; the restored fragment must read its settings
        // again after the static store was cleared.
        settings = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup(state).get();
        idle();
        assertEquals("DisplayPreferencesFragment", screen().getClass().getSimpleName());
        assertEquals("Decimal degrees", summary("Coordinate format"));
    }

    @Test
    public void precisionsBeyondTheFirstFourArePremium() {
        AppSettings store = new AppSettings(main);
        // Precision 6 is written directly without premium; opening Display brings it down to 0,
        // both in the summary and in getDecimalPlaces.
        store.defaultPrefs.edit().putString(main.getString(R.string.precisionKey), "6").commit();
        openSettings();
        tap(settings, "Display");
        assertEquals("0", summary("Decimal places"));
        assertEquals(0, store.getDecimalPlaces());

        store.defaultPrefs.edit().putString(main.getString(R.string.precisionKey), "6").commit();
        // Written again, this time with the monthly plan marked active through updateProductState,
        // so 6 is kept.
        store.updateProductState(main.getString(R.string.monthlyPlan), true, true);
        // Up then Display again builds a new sub-screen, which reads the new premium state.
        settings.onSupportNavigateUp();
        idle();
        tap(settings, "Display");
        assertEquals("6", summary("Decimal places"));
        tap(settings, "Decimal places");
        // With premium the precision list offers 14 choices instead of 4.
        assertEquals(14, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void premiumScreenOffersSubscriptionRedeemAndTrial() {
        openSettings();
        tap(settings, "Premium");
        tap(settings, "Unlock premium");
        assertEquals(main.getString(R.string.unlockMessage),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoText)).getText().toString());
        tap(settings, "Subscribe");
        // Subscribe ends in a toast that says the store app is missing.
        assertEquals("Google Play Store is required but is missing.", ShadowToast.getTextOfLatestToast());

        tap(settings, "Redeem code");
        Dialog redeem = ShadowDialog.getLatestDialog();
        EditText code = redeem.findViewById(R.id.codeEditText);
        // An empty code is refused at its field before anything else is checked.
        redeem.findViewById(R.id.okButton).performClick();
        assertEquals("This field cannot be empty", code.getError().toString());
        code.setText("PREMIUM-2024");
        // A code with the terms box unchecked brings up a Stop alert over the redeem dialog, which
        // is then dismissed.
        redeem.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("Stop", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        ((CheckBox) redeem.findViewById(R.id.termsCheckBox)).setChecked(true);
        // With the terms accepted, the code is checked, the redeem dialog closes, and an unknown
        // code leaves premium off.
        redeem.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        assertFalse(redeem.isShowing());
        assertFalse(new AppSettings(main).isPremium());

        new AppSettings(main).setUserName("Ann");
        new AppSettings(main).setPhoneNumber("+26377123");
        // The trial request becomes a chat link built from the stored user name and phone number;
        // its text carries a request id beginning REQ-.
        tap(settings, "Request a trial");
        Intent whatsapp = shadowOf(settings).getNextStartedActivity();
        assertTrue(whatsapp.getDataString().startsWith("https://wa.me/15555550100/?text=Hi+Support+Team"));
        assertTrue(whatsapp.getDataString().contains("RequestId%3A+REQ-"));
    }

    @Test
    public void supportOpensAboutPrivacyAndContact() {
        openSettings();
        tap(settings, "Support");
        // Privacy policy opens a web page named after the package.
        tap(settings, "Privacy policy");
        assertEquals("https://exampleapps.example/policy/com.braravex.degrees2utm",
                shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, "About");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), about.getComponent().getClassName());
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.versionText)).getText().toString());
        assertEquals("com.braravex.degrees2utm", ((TextView) info.findViewById(R.id.packageNameText)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.copyrightText)).getText().toString().startsWith("\u00A9 2014 - "));

        tap(settings, "Contact us");
        Intent contact = shadowOf(settings).getNextStartedActivity();
        ContactActivity form = Robolectric.buildActivity(ContactActivity.class, contact).setup().get();
        EditText message = form.findViewById(R.id.messageInput);
        form.findViewById(R.id.emailButton).performClick();
        // Email with an empty message marks the field and starts nothing.
        assertEquals("Enter a message", message.getError().toString());
        assertNull(shadowOf(form).getNextStartedActivity());

        message.setText("Hello");
        form.findViewById(R.id.emailButton).performClick();
        // The email intent is carried in the started intent's EXTRA_INTENT.
        Intent email = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body has the app title and the message first, then version details.
        assertTrue(text.startsWith("Degrees to UTM 1.0 Feedback\n\nHello\n\nVersion: 1.0"));
        ((CheckBox) form.findViewById(R.id.includeDeviceInfo)).setChecked(false);
        form.findViewById(R.id.whatsappButton).performClick();
        assertEquals("https://wa.me/15555550100/?text=Degrees+to+UTM+1.0+Feedback%0A%0AHello",
                shadowOf(form).getNextStartedActivity().getDataString());
        form.findViewById(R.id.telegramButton).performClick();
        assertEquals("https://t.me/example/?text=Degrees+to+UTM+1.0+Feedback%0A%0AHello",
                shadowOf(form).getNextStartedActivity().getDataString());
    }
}
