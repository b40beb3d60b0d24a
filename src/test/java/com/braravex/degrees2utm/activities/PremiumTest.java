/*
 * Robolectric tests of MainActivity's sharing and premium paths. start() keeps the
 * ActivityController in a field so a test can pause and resume the same activity, and accepts
 * consent so that home is shown. Dialogs are found through ShadowDialog, each click is followed by
 * draining the main looper, and results are read back from AppSettings, the clipboard, toasts and
 * the next started intent. The last tests check the request id formats made by showContactForm,
 * and how FeatureManager counts free uses per period against the stored last reset time.
 */
package com.braravex.degrees2utm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.braravex.degrees2utm.R;

import app.monetize.AppSettings;
import app.prefs.Feature;
import app.prefs.FeatureManager;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing the app from the home grid, and the premium dialogs of MainActivity with the billing
 * stand-in; then the rules they rest on: request ids and the free-use periods.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Set by start(); needed to drive lifecycle calls on the activity under test.
     */
    private ActivityController<MainActivity> controller;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Each test starts with empty storage, so the consent screen shows and accept must be
        // pressed to reach home.
        main.findViewById(R.id.accept_button).performClick();
        idle();
        return main;
    }

    /**
     * Returns the text of the first item of the primary clip, which is where the contact form puts
     * its details.
     */
    private static String clipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void ok(Dialog dialog) {
        // Presses the dialog's own OK view, then lets its handler run.
        dialog.findViewById(R.id.okButton).performClick();
        idle();
    }

    @Test
    public void shareModuleSendsTheApkCopyAfterTheAd() throws Exception {
        // FileProvider keeps the first test's data folder in a static cache: each test has its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        MainActivity main = start();
        GridView grid = main.findViewById(R.id.gridView);
        // Tile 12 opens the share choice, and item 1 of that list shares the APK file.
        grid.getAdapter().getView(12, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent chooser = null;
        // Idling alone does not bring the chooser, so this polls up to 500 times at 10 ms each
        // (about five seconds), draining the looper on every pass until the chooser intent is
        // started.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            idle();
            chooser = shadowOf(main).getNextStartedActivity();
        }
        // The chooser wraps the real send intent in EXTRA_INTENT, and its stream is a FileProvider
        // content URI for the copy under files/tmp.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.braravex.degrees2utm.provider/files/tmp/Degrees-to-UTM.apk"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        File copy = new File(main.getFilesDir(), "tmp/Degrees-to-UTM.apk");
        // A length equal to the installed APK's source file shows the whole file was copied.
        assertEquals(new File(main.getApplicationInfo().sourceDir).length(), copy.length());
    }

    @Test
    public void billingStandInLeavesPremiumOffUntilBillingReportsAPurchase() throws Exception {
        // A package with the store's package name is installed before start, so the activity
        // starts with it present on the device.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        MainActivity main = start();
        AppSettings settings = new AppSettings(main);
        // With no purchase reported, premium is off and ads are on.
        assertFalse(settings.isPremium());
        assertTrue(settings.showAds());

        // The title is empty and the text is Upgrade; pressing OK on this offer ends with the Item
        // not found toast, and premium stays off.
        main.showInfoDialog(main, "", "Upgrade");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Upgrade", ((TextView) offer.findViewById(R.id.infoText)).getText().toString());
        ok(offer);
        assertEquals("Item not found", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isPremium());

        // A subscription purchase of the monthly product is fed to BillingClient; pausing and
        // resuming the same activity then turns premium on and ads off.
        BillingClient.setTestPurchases("subs", Collections.singletonList(
                new Purchase("{\"productId\":\"grid_conversion_monthly_subs\",\"purchaseToken\":\"t1\"}", "")));
        try {
            controller.pause().resume();
            idle();
            assertTrue(settings.isPremium());
            assertFalse(settings.showAds());
        } finally {
            // Test purchases are held statically, so they are cleared even when an assertion
            // fails, keeping later tests free of premium.
            BillingClient.setTestPurchases("subs", Collections.<Purchase>emptyList());
        }
    }

    @Test
    public void paymentOptionsLeadToTheContactFormWhichNeedsNameAndPhone() {
        MainActivity main = start();
        main.showPaymentOptions(main, true);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 1 of the payment list leads to the contact form.
        assertEquals("EcoCash", options.getListView().getItemAtPosition(1).toString());
        options.getListView().performItemClick(null, 1, 1);
        idle();

        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.nameInput);
        EditText phone = form.findViewById(R.id.phoneInput);
        // Fields are checked in order: an empty name is flagged first and the form stays open, and
        // only with both fields filled does OK close it.
        ok(form);
        assertEquals("Required", name.getError().toString());
        name.setText("Ann");
        ok(form);
        assertEquals("Required", phone.getError().toString());
        assertTrue(form.isShowing());
        // The number is stored with a leading plus, as the clipboard text below shows.
        phone.setText("26377123");
        ok(form);
        assertFalse(form.isShowing());

        String id = new AppSettings(main).getRequestId();
        // The copied text joins the name, the phone and the request id just created, one per line.
        assertEquals("Name: Ann\nPhone: +26377123\nRequestId: " + id, clipboard(main));
        assertEquals("Your details were copied to the clipboard", ShadowToast.getTextOfLatestToast());
        String link = shadowOf(main).getNextStartedActivity().getDataString();
        // The started link carries a URL-encoded message naming the app, its version in brackets,
        // the plan and the name.
        assertTrue(link, link.startsWith("https://wa.me/15555550100/?text=Please+activate+Degrees+to+UTM+%281.0%29"
                + "+premium+features.%0A%0APlan%3A+Monthly%0A%0AName%3A+Ann"));
    }

    @Test
    public void requestIdsOfPlanAndMessageRequests() {
        MainActivity main = start();
        AppSettings settings = new AppSettings(main);
        // The name and phone are set first to give a fixed user code to build the expected
        // patterns from; quote keeps any regex characters in it literal.
        settings.setUserName("Ann");
        settings.setPhoneNumber("+26377123");
        String user = Pattern.quote(settings.getUserCode());

        // A plan request id is the user code, a dash and six letters or digits; a second call with
        // true keeps that same id.
        main.showContactForm(main, false, null);
        String plan = settings.getRequestId();
        assertTrue(plan, plan.matches(user + "-[a-zA-Z0-9]{6}"));
        main.showContactForm(main, true, null);
        assertEquals(plan, settings.getRequestId());

        // A message switches the id to the form REQ-, user code, dash and six characters, and a
        // second message keeps it.
        main.showContactForm(main, false, "A trial, please");
        String message = settings.getRequestId();
        assertTrue(message, message.matches("REQ-" + user + "-[a-zA-Z0-9]{6}"));
        main.showContactForm(main, false, "Again");
        assertEquals(message, settings.getRequestId());

        // After a message id, a plan request makes a new plan id, and the earlier plan id is not
        // reused.
        main.showContactForm(main, true, null);
        assertTrue(settings.getRequestId().matches(user + "-[a-zA-Z0-9]{6}"));
        assertNotEquals(plan, settings.getRequestId());
    }

    @Test
    public void freeUsesReturnEachPeriodButNotWithTheClockSetBack() {
        MainActivity main = start();
        // The singleton is cleared so that this test registers its feature on a fresh manager tied
        // to this activity.
        FeatureManager.instance = null;
        FeatureManager limits = FeatureManager.getInstance(main);
        String bulk = main.getString(R.string.bulkConvertFeature);
        Feature feature = new Feature(bulk, main);
        limits.register(feature);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // An unregistered feature name is refused without showing any dialog.
        assertFalse(limits.checkAndUse("unknown_feature"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Five uses pass; the sixth is refused and shows the weekly limit dialog.
        for (int i = 0; i < 5; i++) assertTrue(limits.checkAndUse(bulk));
        assertFalse(limits.checkAndUse(bulk));
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have reached the weekly limit of 5 uses for bulk conversion. Upgrade to premium for "
                + "unlimited use.", ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        limit.dismiss();

        AppSettings settings = new AppSettings(main);
        long now = System.currentTimeMillis();
        // A last reset six days ago is still inside the week, so the uses stay spent; a reset
        // eight days ago starts a new period, and use is allowed again.
        settings.setLastResetTime(feature.indexOfFeature(), now - TimeUnit.DAYS.toMillis(6));
        assertFalse(limits.checkAndUse(bulk));
        ShadowDialog.getLatestDialog().dismiss();
        settings.setLastResetTime(feature.indexOfFeature(), now - TimeUnit.DAYS.toMillis(8));
        assertTrue(limits.checkAndUse(bulk));

        // the device clock set back before the last reset
        settings.setLastResetTime(feature.indexOfFeature(), now + TimeUnit.HOURS.toMillis(1));
        // A reset time one hour ahead of now is refused rather than treated as a fresh period.
        assertFalse(limits.checkAndUse(bulk));
        limit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The limit dialog's positive button opens the upgrade prompt.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.upgradePrompt),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoText)).getText().toString());
    }
}
