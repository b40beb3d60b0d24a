/*
 * Hosts the app's screens in one fragment container and routes every callback from those screens
 * to the next one: each navigation goes through showFragment, which replaces the container and
 * adds a back-stack entry named after the fragment class. onCreate must run first, because it sets
 * settings, appContext, adManager, pushClient and the static instance that the billing, ad and
 * dialog callbacks read later. Billing state flows from BillingManager callbacks into AppSettings
 * product flags. Subscription purchase runs either through Play billing or through a contact form
 * that copies the user's details to the clipboard and opens a chat via ContactActivity. Back
 * presses go first to an optional BackPressHandler, then to the fragment back stack.
 */
package com.braravex.degrees2utm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.selvotra.core.activities.ContactActivity;
import com.selvotra.core.views.CustomEditText;

import adapters.FeatureListAdapter;
import app.ads.BaseActivity;
import app.area.AreaFragment;
import app.area.DistanceBearingFragment;
import app.area.LineConversionFragment;
import billing.ProductCatalog;
import callbacks.AdShowListener;
import geo.crs.GeogCoordSystem;
import crypto.PasswordGenerator;
import assets.DocumentWriter;
import app.files.FilePicker;
import listeners.BackPressHandler;
import app.events.ConversionListener;
import app.dialog.DialogCallback;
import app.map.MapFragment;
import app.coordinate.TabItem;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.monetize.BillingManager;
import monetize.BillingSetupListener;
import monetize.PurchaseFlowListener;
import app.monetize.PurchaseListener;
import app.monetize.ShareFileTask;
import app.monetize.SubscriptionListener;
import app.updates.PushClient;
import resources.ArrayIds;
import resources.BoolIds;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.StringIds;
import app.ui.ActionFragment;
import app.ui.BulkConversionFragment;
import app.ui.DegreesFragment;
import app.ui.ElevationFragment;
import app.ui.GpsFragment;
import app.ui.HistoryFragment;
import app.ui.LocationServiceFragment;
import app.ui.MainFragment;
import app.ui.ModuleListFragment;
import app.ui.SavedItemsFragment;
import app.ui.TransformFragment;
import app.ui.WaypointDetailsFragment;
import app.ui.WaypointListFragment;
import app.prefs.AppInfo;
import app.prefs.AppLinks;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.prefs.GeoLinkParser;
import app.prefs.LocationMode;
import app.model.Waypoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the listener interfaces of the hosted fragments, so each fragment hands its
 * navigation requests to this activity instead of starting other fragments itself.
 */
public class MainActivity extends BaseActivity implements
        MapFragment.Callback,
        MainFragment.MainFragmentListener,
        ConversionListener,
        ModuleListFragment.ModuleSelectionListener,
        ActionFragment.ConfirmListener,
        TransformFragment.TransformListener,
        app.area.MainFragment.OnItemSelectedListener,
        GpsFragment.GpsFragmentListener,
        ElevationFragment.OnElevationListener,
        DistanceBearingFragment.Listener,
        LineConversionFragment.FragmentInteractionListener,
        BulkConversionFragment.BulkConversionListener,
        WaypointListFragment.OnFragmentInteractionListener,
        WaypointDetailsFragment.WaypointDetailsListener,
        AreaFragment.OnAreaActionListener {
    /**
     * Set to the live activity in onCreate; getInstance returns it.
     */
    public static MainActivity instance;
    /**
     * Used as the prefix of log keys and as the event source in push reports.
     */
    public final String tag = "MainActivity";
    public AdManager adManager;
    public final AppInfo playStoreChecker = new AppInfo();
    public Context appContext;
    /**
     * Receives error messages from the subscription purchase flow; stays null until
     * setPurchaseListener is called, and errors are then dropped.
     */
    public DialogCallback purchaseListener;
    /**
     * Consulted first by onBackPressed; when it reports the press as handled, the fragment back
     * stack is left alone.
     */
    public BackPressHandler backHandler;
    public PushClient pushClient;
    public AppSettings settings;
    public FilePicker filePicker;
    /**
     * Stays null unless the app was installed from the Play Store, so each user checks it for null
     * and readiness before querying or purchasing.
     */
    public BillingManager billingClient;

    /**
     * Returns the activity stored by onCreate; if none has been stored yet, it creates one with
     * new and keeps it for later calls.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Each call builds a new map fragment; callers choose its mode through the "mapMode" argument.
     */
    public final Fragment createMapFragment() {
        return new MapFragment();
    }

    /**
     * Wires three BillingManager callbacks: the in-app listener drives the ads-removed flag, the
     * subscription listener updates one AppSettings product state per catalog entry, and the setup
     * callback starts both purchase queries once the connection is ready.
     */
    public final void setUpBilling() {
        // Periodic check if user purchased any product or subscription. Set callback for its results.
        billingClient = BillingManager.getInstance(this)
                .setPurchaseListener(new PurchaseListener() {
                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onPurchased(Purchase purchase) {
                        // Only the first product id of a purchase is read, so a purchase listing
                        // several products is treated as its first one.
                        String productId = purchase.getProducts().get(0);
                        String productName = appContext.getString(StringIds.removeAdsTitle);
                        // Only the product id "remove_adverts" changes settings; other in-app
                        // purchases are ignored here.
                        if (productId.contentEquals("remove_adverts")) {
                            settings.setAdsRemoved(true);
                            settings.updateProductState(productName, true, true);
                        }
                    }

                    @Override
                    public void onEmpty() {
                        // No in-app purchases were found, so ads are switched back on and the
                        // product is stored as inactive.
                        String productName = appContext.getString(StringIds.removeAdsTitle);
                        settings.setAdsRemoved(false);
                        settings.updateProductState(productName, false, true);
                    }
                })
                .setSubscriptionListener(new SubscriptionListener() {
                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onPurchased(Purchase purchase) {
                        String productId = purchase.getProducts().get(0);
                        // The catalog maps product ids to display names; an id that is missing
                        // from it yields null and is skipped below.
                        String productName = ProductCatalog.getProducts((Activity) appContext).get(productId);
                        if (productName != null) {
                            boolean isRecurrent = ProductCatalog.isRecurrent(productId);
                            settings.updateProductState(productName, true, isRecurrent);
                        }
                    }

                    @Override
                    public void onEmpty() {
                        // With no subscriptions found, every catalog product is stored as
                        // inactive, each keeping its own recurrent flag.
                        for (Map.Entry<String, String> entry : ProductCatalog.getProducts((Activity) appContext).entrySet()) {
                            String productId = entry.getKey();
                            String productName = entry.getValue();
                            boolean isRecurrent = ProductCatalog.isRecurrent(productId);
                            settings.updateProductState(productName, false, isRecurrent);
                        }
                    }

                    @Override
                    public void onPurchasesLoaded(List<Purchase> purchases) {
                        // Builds the set difference between catalog ids and purchased ids. For
                        // example, catalog {A, B, C} with purchases [B] marks A and C inactive and
                        // leaves B unchanged here.
                        List<String> purchasedProductIds = new ArrayList<>();

                        for (Purchase purchase : purchases) {
                            purchasedProductIds.add(purchase.getProducts().get(0));
                        }

                        List<String> allProductIds = new ArrayList<>(ProductCatalog.getProducts((Activity) appContext).keySet());

                        // Products that are not in the purchases list are considered inactive.
                        List<String> inactiveProductIds = new ArrayList<>(allProductIds);
                        // removeAll drops every occurrence, so duplicate purchases of one id still
                        // remove it only once from the catalog list.
                        inactiveProductIds.removeAll(purchasedProductIds);

                        for (String productId : inactiveProductIds) {
                            boolean isRecurrent = ProductCatalog.isRecurrent(productId);
                            String productName = ProductCatalog.getProducts((Activity) appContext).get(productId);
                            settings.updateProductState(productName, false, isRecurrent);
                        }

                    }

                    @Override
                    public void onPurchaseRestored(Purchase purchase) {
                        // Logs the order id and the formatted purchase time, then reports the same
                        // text to the push client if one exists.
                        AppLog.logWarning(tag + "_on_ack " + getString(StringIds.purchaseAcknowledged), purchase.getOrderId() + ", " + AppUtils.formatDateTime(purchase.getPurchaseTime()));

                        if (pushClient != null) {
                            pushClient.reportEvent(tag, getString(StringIds.purchaseAcknowledged), purchase.getOrderId() + ", " + AppUtils.formatDateTime(purchase.getPurchaseTime()));
                        }
                    }
                })
                .setSetupCallback(new BillingSetupListener() {
                    @Override
                    public void onSetupFailed() {

                    }

                    @Override
                    public void onSetupFinished() {
                        // Both queries run only after setup finishes, because queries sent before
                        // the client is connected would fail; "inapp" feeds the purchase listener
                        // and "subs" the subscription listener.
                        billingClient.queryPurchases("inapp");
                        billingClient.queryPurchases("subs");
                    }
                })
                .initialize();
    }

    /**
     * The canShowAds check runs on the calling thread; only the ad load itself is posted to the UI
     * thread. AdManager calls this from its onReady callback.
     */
    public final void loadInterstitialOnUiThread() {
        if (settings.canShowAds()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adManager.loadInterstitial();
                }
            });
        }
    }

    public final void showFragment(Fragment fr) {
        FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
        ftrans.replace(Ids.fragmentContainer, fr);
        // The back-stack entry is named after the fragment's class, so repeated screens of the
        // same class get entries with the same name.
        ftrans.addToBackStack(fr.getClass().getSimpleName());
        ftrans.setCustomAnimations(0, 0);
        ftrans.commit();
    }

    /**
     * Returns this so the setter can be chained with other calls on the activity.
     */
    public MainActivity setPurchaseListener(DialogCallback purchaseListener) {
        this.purchaseListener = purchaseListener;
        return this;
    }

    public void setBackHandler(BackPressHandler backHandler) {
        this.backHandler = backHandler;
    }

    /**
     * Builds a premium request: it picks or creates a request id stored in AppSettings, then
     * either sends the stored name and phone with it directly or first asks for them in a dialog.
     * A null msg means a plan request built from the monthly flag; a non-null msg is sent as is.
     */
    public void showContactForm(Context context, boolean monthly, String msg) {
        String allowedChars = "0123456789";
        // The generator starts from the digits and adds lowercase, uppercase and custom
        // characters, without symbols; six of these characters form the random part of a request
        // id.
        PasswordGenerator passwordGenerator = new PasswordGenerator(allowedChars)
                .withLowercase(true)
                .withUppercase(true)
                .withCustom(true)
                .withSymbols(false);
        AppSettings systemSettings = new AppSettings(context);

        String requestId = systemSettings.getRequestId();

        if (msg == null) {
            int resId = monthly ? StringIds.monthlyPlan : StringIds.yearlyPlan;
            String plan = context.getString(resId);
            msg = String.format(Locale.ENGLISH, "%s %s (%s) premium features.\n\nPlan: %s",
                    context.getString(StringIds.premiumRequest),
                    context.getString(StringIds.appName),
                    playStoreChecker.getVersionName(context),
                    plan);
            // A plan request reuses a stored unprefixed id and replaces an empty or prefixed one
            // with userCode-<6 chars>, so a plan id never carries the prefix.
            if (requestId.isEmpty() || requestId.startsWith(context.getString(StringIds.requestIdPrefix))) {
                requestId = systemSettings.getUserCode() + "-" + passwordGenerator.generate(6);
                systemSettings.setRequestId(requestId);
            }

        } else {
            // The opposite rule applies to a custom message: a stored prefixed id is kept,
            // anything else becomes prefix-userCode-<6 chars>. With prefix P and user code U the
            // new id is P-U followed by the six generated characters.
            if (!requestId.isEmpty() && requestId.startsWith(context.getString(StringIds.requestIdPrefix))) {
                //keep using the requestId from AppSettings.
            } else {
                //Create a new prefixed requestId instead of the one from settings
                requestId = context.getString(StringIds.requestIdPrefix) + "-" + systemSettings.getUserCode() + "-" + passwordGenerator.generate(6);
                systemSettings.setRequestId(requestId);
            }
        }

        // app settings may be having user details.
        String nameStr = systemSettings.getUserName();
        String phoneNumber = systemSettings.getPhoneNumber();

        //if complete, compose whatsapp message otherwise prompt contact form
        boolean isComplete = !nameStr.isEmpty() && !phoneNumber.isEmpty();
        if (isComplete) {
            String contactDetails = String.format(Locale.ENGLISH, "Name: %s\nPhone: %s\nRequestId: %s", nameStr, phoneNumber, requestId);
            //copy details to clipboard and show toast if successful
            ClipboardReader clipboardReader = new ClipboardReader();
            // The toast appears only when the copy succeeded; the chat is opened either way.
            if (clipboardReader.copyText(context, contactDetails)) {
                AppUtils.showToast(context.getString(StringIds.copiedToClipboard), context);
            }

            ContactActivity contactActivity = new ContactActivity();
            contactActivity.openWhatsApp(msg, contactDetails, context, context.getString(StringIds.contactNumber));

        } else {
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false).setTitle(null);
            // Final copies let the click listener below use the request id and message chosen
            // above.
            final String finalRequestId = requestId;
            final String finalMsg = msg;
            final View dlg = inflater.inflate(Layouts.contactDialog, null);
            builder.setView(dlg);

            final AlertDialog dialog = builder.create();
            CustomEditText nameInput = dlg.findViewById(Ids.nameInput);
            nameInput.setText(nameStr);
            // A stored name is shown read-only; the field can be edited only while no name is
            // stored. The phone field below follows the same rule.
            nameInput.setEnabled(nameStr.isEmpty());

            CustomEditText editedPhoneNumber = dlg.findViewById(Ids.phoneInput);
            // The phone is shown without any '+' and saved with exactly one leading '+', so
            // "+123456" is displayed as "123456" and saved back as "+123456".
            editedPhoneNumber.setText(systemSettings.getPhoneNumber().replace("+", ""));
            editedPhoneNumber.setEnabled(systemSettings.getPhoneNumber().isEmpty());

            View sendButton = dlg.findViewById(Ids.okButton);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userName = nameInput.getText().toString().trim();
                    String editedPhoneNumb = editedPhoneNumber.getText().toString().trim();
                    // Validates the name first, then the phone; only the first empty field gets
                    // the error and the focus, and the dialog stays open.
                    if (userName.isEmpty()) {
                        nameInput.setError(context.getString(StringIds.requiredField));
                        nameInput.requestFocus();

                    } else if (editedPhoneNumb.isEmpty()) {
                        editedPhoneNumber.setError(context.getString(StringIds.requiredField));
                        editedPhoneNumber.requestFocus();

                    } else {
                        systemSettings.setUserName(userName);
                        String phoneNumber = "+" + editedPhoneNumb.replace("+", "");
                        systemSettings.setPhoneNumber(phoneNumber);

                        // The phone is read back from settings, so the copied details carry the
                        // normalized '+'-prefixed number.
                        String contactDetails = String.format(Locale.ENGLISH, "Name: %s\nPhone: %s\nRequestId: %s", userName, systemSettings.getPhoneNumber(), finalRequestId);
                        //copy details to clipboard and show toast if successful
                        ClipboardReader clipboardReader = new ClipboardReader();
                        if (clipboardReader.copyText(context, contactDetails)) {
                            AppUtils.showToast(context.getString(StringIds.copiedToClipboard), context);
                        }

                        ContactActivity contactActivity = new ContactActivity();
                        contactActivity.openWhatsApp(finalMsg, contactDetails, context, context.getString(StringIds.contactNumber));
                        dialog.dismiss();
                    }
                }
            });

            // close dialog
            dlg.findViewById(Ids.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Lets the user choose between two payment paths: index 0 starts the Play billing subscription
     * flow, index 1 opens the contact form with a null message, which makes it a plan request.
     */
    public final void showPaymentOptions(Context context, boolean monthly) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("Payment Options");

        String[] options = {"Playstore Billing", "EcoCash"};

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // "Playstore Billing"
                        // Index 0 of the id array is the monthly product and index 1 the yearly
                        // one; purchaseSubscriptions picks between them with the monthly flag.
                        purchaseSubscriptions(new String[]{"grid_conversion_monthly_subs", "grid_conversion_yearly_subs"}, context, monthly);
                        break;
                    case 1: // "EcoCash"
                        showContactForm(context, monthly, null);
                        break;
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    /**
     * Starts a subscription purchase for productIds[0] when monthly is true and productIds[1]
     * otherwise, so the array needs at least two entries. Purchase results themselves arrive
     * through the listeners set in setUpBilling.
     */
    public final void purchaseSubscriptions(String[] productIds, Context context, boolean monthly) {
        // The client is null when the app was not installed from the Play Store and not ready
        // until setup finishes; in both cases the user gets a toast and no flow is launched.
        if (billingClient == null || !billingClient.isReady()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast text depends on the install source: a build installed from
                    // elsewhere is told the store is missing, and otherwise a connection problem
                    // is assumed.
                    if (!playStoreChecker.isFromPlayStore(context)) {
                        AppUtils.showToast("Google Play Store is required but is missing.", context);
                    } else {
                        AppUtils.showToast("Billing or internet connection error.", context);
                    }
                }
            });
            return;
        }

        // Errors from the purchase flow are forwarded to purchaseListener when one is set, for
        // example a dialog that shows the message.
        billingClient.setProductListener(new PurchaseFlowListener() {

            @Override
            public void onError(String errorMessage) {
                if (purchaseListener != null) {
                    purchaseListener.onResult(errorMessage);
                }
            }
        }).launchSubscriptionFlow(monthly ? productIds[0] : productIds[1]);
    }


    /**
     * Shows the subscription dialog with a title, info text, a plan feature list from a string
     * array resource and a monthly option; the OK button hands the selected period to the payment
     * paths.
     */
    public void showInfoDialog(Context context, String title, String info) {
        final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        final View dlg = inflater.inflate(Layouts.subscriptionDialog, null);
        builder.setView(dlg);
        TextView txtTitle = dlg.findViewById(Ids.titleText);
        txtTitle.setText(title);
        // An empty title hides the title view entirely instead of leaving a blank line.
        if (title.isEmpty()) {
            txtTitle.setVisibility(View.GONE);
        }
        TextView infoText = dlg.findViewById(Ids.infoText);
        infoText.setText(info);
        final RadioButton checkbox = dlg.findViewById(Ids.monthlyOption);
        String[] rowsStr = context.getResources().getStringArray(ArrayIds.planFeatures);
        ListView listPlans = dlg.findViewById(Ids.planList);
        listPlans.setDivider(null);
        FeatureListAdapter adapter = new FeatureListAdapter((Activity) context, rowsStr);
        listPlans.setAdapter(adapter);

        final AlertDialog dialog = builder.create();
        View send = dlg.findViewById(Ids.okButton);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked means monthly; unchecked selects the yearly product in
                // purchaseSubscriptions.
                boolean isCheckedSubscription = checkbox.isChecked();
                // When settings report a subscription, the user gets the choice of payment
                // options; otherwise the Play billing flow starts directly.
                if (settings.isSubscribed()) {
                    showPaymentOptions(context, isCheckedSubscription);
                } else {
                    purchaseSubscriptions(new String[]{"grid_conversion_monthly_subs", "grid_conversion_yearly_subs"}, context, isCheckedSubscription);
                }

                dialog.dismiss();
            }
        });

        // close dialog
        dlg.findViewById(Ids.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //region ui events

    @Override
    public void onSettingsRequested() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onModuleSelected(TabItem module, int position) {
        if (adManager != null) {
            try {
                // Hiding the banner may throw, for example before an ad has loaded; the error is
                // logged and navigation goes on.
                adManager.hideBanner();
            } catch (Exception e) {
                AppLog.logError("_err", e.getMessage());
            }
        }
        if (module.getName().contentEquals(appContext.getString(StringIds.share))) {
            //share
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(appContext.getString(StringIds.share));
            String[] options = {appContext.getString(StringIds.shareLink), appContext.getString(StringIds.shareApk)};

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // share link
                            AppLinks appLinks = new AppLinks(appContext);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(StringIds.appName));
                            intent.setType("text/plain");
                            // The shared text is the localized message followed by the store link
                            // for this app.
                            intent.putExtra(Intent.EXTRA_TEXT, appContext.getString(StringIds.shareMessage) + appLinks.playStoreUrl());
                            appContext.startActivity(intent);
                            break;
                        case 1: // share apk
                            // The APK is shared only after the ad reports completion; a cancelled
                            // ad shares nothing.
                            loadAd(new AdShowListener() {
                                @Override
                                public void onCancelled() {

                                }

                                @Override
                                public void onCompleted() {
                                    try {
                                        // sourceDir is the installed package file, which is copied
                                        // under a readable name before sharing.
                                        ApplicationInfo appInf = getPackageManager().getPackageInfo(appContext.getPackageName(), 0).applicationInfo;
                                        File sourceFile = new File(appInf.sourceDir);
                                        File temp = new File(appContext.getFilesDir(), "cache");
                                        if (!temp.exists()) {
                                            temp.mkdirs();
                                        }
                                        File directory = DocumentWriter.getDirectory("tmp", appContext);
                                        // Spaces in the app name become hyphens, so "My App" gives
                                        // "My-App.apk".
                                        String filename = appContext.getString(StringIds.appName).replace(" ", "-") + ".apk";
                                        File destination = new File(directory, filename);
                                        new ShareFileTask((Activity) appContext, appContext.getString(StringIds.shareApk), sourceFile, destination).execute();

                                    } catch (PackageManager.NameNotFoundException e) {
                                    }
                                }
                            }).show((Activity) appContext);
                            break;
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else if (module.getName().contentEquals(appContext.getString(StringIds.maps))) {
            //maps
            final Fragment fr = createMapFragment();
            final Bundle args = new Bundle();
            // Normal mode opens the map without a point or GPS tracking argument.
            args.putSerializable("mapMode", LocationMode.normal);
            fr.setArguments(args);
            showFragment(fr);

        } else if (module.getName().contentEquals(appContext.getString(StringIds.saved))) {
            // saved : Waypoints
            Fragment fragment = module.getFragment();
            Bundle bundle = new Bundle();
            // The saved-items fragment gets the module name as its "name" argument.
            bundle.putSerializable("name", module.getName());
            fragment.setArguments(bundle);
            showFragment(fragment);

        } else {
            showFragment(module.getFragment());
        }
    }

    @Override
    public void onWaypointClicked(Waypoint waypoint) {

        if (!settings.useExternalMaps()) {
            final Fragment fr = createMapFragment();
            final Bundle args = new Bundle();
            args.putSerializable("waypoint", waypoint);
            args.putSerializable("mapMode", LocationMode.poi);
            fr.setArguments(args);
            showFragment(fr);
        } else {
            // open in an external maps app.
            AppUtils.openInMaps(waypoint, this);
        }
    }

    @Override
    public void onShareRequested() {
        final Fragment fr = createMapFragment();
        final Bundle args = new Bundle();
        args.putBoolean("waypoint_list", true);
        args.putSerializable("mapMode", LocationMode.poi);
        fr.setArguments(args);
        showFragment(fr);
    }

    @Override
    public void onWaypointOpened(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        Fragment newFragment = new WaypointDetailsFragment();
        newFragment.setArguments(args);
        showFragment(newFragment);

    }

    @Override
    public void openInfoPage() {
        showFragment(new SavedItemsFragment());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class, which passes results on to the hosted fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (backHandler != null) {
            if (backHandler.handleBackPressed()) return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            // popBackStack is asynchronous, so the counts read below are still the counts before
            // this pop. With two entries the interstitial is shown; with exactly one the activity
            // finishes instead of showing an empty container.
            getSupportFragmentManager().popBackStack();
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                adManager.showInterstitial();
            }
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            }
        }
    }

    //endregion ui events

    //region life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields below are set before any fragment or billing work, because the callbacks read
        // settings, appContext and adManager.
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityMain);
        settings = new AppSettings(this);
        pushClient = PushClient.getInstance(this);
        appContext = this;
        instance = this;
        filePicker = new FilePicker(this);
        adManager = new AdManager(this);
        adManager.setAdListener(new AdManager.AdCallback() {
            @Override
            public void onReady() {
                loadInterstitialOnUiThread();
            }
        });

        // The result is stored in settings so that other screens can check Play services
        // availability without querying it again.
        boolean playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
        settings.setPlayServicesAvailable(playServicesAvailable);

        // The first screen depends on whether setup was completed: ActionFragment until then,
        // MainFragment afterwards. A recreated activity keeps its restored back stack.
        if (savedInstanceState == null && !settings.isSetupComplete()) {
            //actions
            showFragment(new ActionFragment());
        } else if (savedInstanceState == null) {
            //main content
            showFragment(new MainFragment());
        }
        //disallow landscape
        if (getResources().getBoolean(BoolIds.portraitOnly)) {
            // The resource flag lets some configurations stay portrait-only while others allow
            // rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Handle intents after ui initialized
        String action = getIntent().getAction();
        // A VIEW intent is handled after the first fragment is shown, on a fresh start only. It
        // opens the linked point as a POI in DegreesFragment, forces portrait and resets the
        // coordinate system to the default.
        if (savedInstanceState == null && action != null && !action.isEmpty() && Intent.ACTION_VIEW.equals(action)) {
            try {
                String link = getIntent().getDataString();
                // The parser returns null when the link has no usable coordinates; both that case
                // and a thrown exception show a toast and close the activity.
                double[] latLng = new GeoLinkParser(link).parseLatLng();
                if (latLng != null) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Waypoint waypoint = new Waypoint(latLng[0], latLng[1]);
                    waypoint.setType("POI");
                    Fragment fragment = new DegreesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("waypoint", waypoint);
                    fragment.setArguments(bundle);
                    // Resetting to the default geographic system makes DegreesFragment show the
                    // linked point in the system the parser read it in.
                    settings.setCoordinateSystem(GeogCoordSystem.getDefault());
                    showFragment(fragment);
                } else {
                    //no coordinates in the link so notify user
                    AppUtils.showToast("No coordinates found or incompatible format", this);
                    finish();
                }
            } catch (Exception e) {
                AppUtils.showToast("No coordinates found  or incompatible format", this);
                finish();
            }
        }

        // init billing client only if play store is available
        if (playStoreChecker.isFromPlayStore(appContext)) {
            // This assignment is replaced by setUpBilling, which assigns the same manager after
            // registering the listeners.
            billingClient = BillingManager.getInstance(this);
            setUpBilling();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.reset();
        }
        if (pushClient != null) {
            pushClient.stop();
        }
        try {
            LocationServiceFragment locationServiceFragment = LocationServiceFragment.getInstance();
            if (locationServiceFragment != null) {
                locationServiceFragment.stopLocationUpdates();
            }
        } catch (Exception e) {
            AppLog.logError(tag, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pushClient != null) {
            pushClient.resumePinging();
        }

        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryAllPurchases(); // to check again for any updates.
        }
    }
    //endregion


    @Override
    public void onConfirm() {
        showFragment(new MainFragment());
    }

    @Override
    public void openNamedFragment(String name) {
        Fragment fragment = HistoryFragment.getInstance();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    public void onBulkFinished() {
        // TransformFragment calls this from its worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFragment(new BulkConversionFragment());
            }
        });
    }

    @Override
    public void openWaypointDetail(Waypoint point) {
        Fragment fragment = new DegreesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("waypoint", point);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    // home screen (app.ui.MainFragment)
    @Override
    public void onItemClicked(TabItem item, int position) {
        // The home grid reuses the module dispatch, so grid items and module list entries behave
        // the same.
        onModuleSelected(item, position);
    }

    @Override
    public void onShareClicked() {
        // Builds a TabItem named with the localized share string, so onModuleSelected takes its
        // share branch.
        onModuleSelected(new TabItem(appContext.getString(StringIds.share), 0), 0);
    }

    @Override
    public void onStatusIconClicked() {
        // The status icon opens the saved-items page, the same screen as openInfoPage.
        openInfoPage();
    }

    // GPS screen
    @Override
    public void onUseWaypoint(Waypoint waypoint) {
        // A GPS fix is shown like any other waypoint, on the internal or external map as the
        // settings say.
        onWaypointClicked(waypoint);
    }

    /**
     * The map following the GPS position.
     */
    @Override
    public void onLocationRequested() {
        // GPS mode makes the map follow the device position instead of showing a fixed point.
        final Fragment fr = createMapFragment();
        final Bundle args = new Bundle();
        args.putSerializable("mapMode", LocationMode.gps);
        fr.setArguments(args);
        showFragment(fr);
    }

    // waypoint details
    @Override
    public void onListRequested() {
        // Returning to the list is a normal back press, so the back handler and back-stack rules
        // still apply.
        onBackPressed();
    }

    @Override
    public void onWaypointSelected(Waypoint waypoint) {
        // A waypoint picked from the list opens in DegreesFragment, not in the details fragment.
        openWaypointDetail(waypoint);
    }

    // converter screens: close, history of a format, point on the map
    @Override
    public void onClose() {
        // Closing a converter screen goes through onBackPressed, so it can show an interstitial or
        // finish the activity like a back press.
        onBackPressed();
    }

    @Override
    public void onOpenHistory(String format) {
        // Each format's history is a HistoryFragment opened with the format string as its name.
        openNamedFragment(format);
    }

    @Override
    public void onShowWaypoint(Waypoint waypoint) {
        // Converter results go to the map through the same path as clicked waypoints.
        onWaypointClicked(waypoint);
    }


}
