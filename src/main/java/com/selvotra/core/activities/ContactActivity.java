/*
 * Feedback screen that sends the user's message by email, WhatsApp or Telegram. onCreate builds
 * the subject from the app title, the version name and the word Feedback, and reads the device
 * info once; all three button listeners reuse both values. Each listener trims the message and
 * rejects an empty one by setting an error on the field and focusing it. Otherwise it appends the
 * device info if asked and starts the matching intent. The static accessors let the anonymous
 * listeners reach this activity's fields.
 */
package com.selvotra.core.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppInfo;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.ads.BaseActivity;

public class ContactActivity extends BaseActivity {
    public final AppInfo appInfo = new AppInfo();
    public CheckBox includeDeviceInfoBox;
    public Context appContext;
    public EditText messageInput;

    /**
     * Static accessors used by the click listeners below; each simply returns the named field.
     */
    public static AppInfo getAppInfo(ContactActivity contactActivity) {
        return contactActivity.appInfo;
    }

    public static CheckBox getIncludeDeviceInfoBox(ContactActivity contactActivity) {
        return contactActivity.includeDeviceInfoBox;
    }

    public static Context getAppContext(ContactActivity contactActivity) {
        return contactActivity.appContext;
    }

    public static EditText getMessageInput(ContactActivity contactActivity) {
        return contactActivity.messageInput;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Strings.activityContact);
        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The activity itself serves as the context the listeners use for strings and package
        // checks.
        appContext = this;

        messageInput = findViewById(Ids.messageInput);
        includeDeviceInfoBox = findViewById(Ids.includeDeviceInfo);

        // Subject and device info are computed once here, so a message sent later still carries
        // the values from when the screen opened.
        final String subject = getResources().getString(StringIds.appTitle) + " " + appInfo.getVersionName(appContext) + " Feedback";
        final String deviceInfo = appInfo.getDeviceInfo(this);

        findViewById(Ids.emailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a message of only spaces or line breaks counts as empty and is
                // rejected.
                final String messageText = getMessageInput(ContactActivity.this).getText().toString().trim();
                if (messageText.isEmpty()) {
                    getMessageInput(ContactActivity.this).setError(getAppContext(ContactActivity.this).getString(StringIds.messageRequired));
                    getMessageInput(ContactActivity.this).requestFocus();
                    return;
                }
                // With the box checked, a message "Hi" becomes "Hi", a blank line, the device info
                // and a trailing newline; unchecked, it is sent as typed.
                final String body = getIncludeDeviceInfoBox(ContactActivity.this).isChecked() ? messageText + "\n\n" + deviceInfo + "\n" : messageText;
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(StringIds.contactEmail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.setType("message/rfc822");
                // The subject is repeated at the top of the body, followed by a blank line.
                emailIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + body);
                // The chooser lets the user pick among apps that accept this send intent, titled
                // Email.
                startActivity(Intent.createChooser(emailIntent, "Email"));
            }
        });

        findViewById(Ids.whatsappButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String messageText = getMessageInput(ContactActivity.this).getText().toString().trim();
                if (messageText.isEmpty()) {
                    getMessageInput(ContactActivity.this).setError(getAppContext(ContactActivity.this).getString(StringIds.messageRequired));
                    getMessageInput(ContactActivity.this).requestFocus();
                    return;
                }
                final String body = getIncludeDeviceInfoBox(ContactActivity.this).isChecked() ? messageText + "\n\n" + deviceInfo + "\n" : messageText;
                // The recipient number comes from a string resource.
                openWhatsApp(subject, body, ContactActivity.this, getString(StringIds.whatsappNumber));
            }
        });

        findViewById(Ids.telegramButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not final because the device info is appended to it below.
                String messageText = getMessageInput(ContactActivity.this).getText().toString().trim();
                if (messageText.isEmpty()) {
                    getMessageInput(ContactActivity.this).setError(getAppContext(ContactActivity.this).getString(StringIds.messageRequired));
                    getMessageInput(ContactActivity.this).requestFocus();
                    return;
                }
                if (getIncludeDeviceInfoBox(ContactActivity.this).isChecked()) {
                    messageText = messageText + "\n\n" + deviceInfo + "\n";
                }
                final Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                telegramIntent.setAction(Intent.ACTION_VIEW);
                telegramIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The text also goes in as an extra, alongside the query parameter built below.
                telegramIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + messageText);
                // The Charset overload of URLEncoder.encode exists only from API 33; older
                // releases use the one-argument form, which encodes with the platform default
                // charset, UTF-8 on Android. Either way spaces become + and line breaks %0A, so
                // "Hi there" is sent as Hi+there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    telegramIntent.setData(Uri.parse(getAppContext(ContactActivity.this).getString(StringIds.telegramUrl) + "/?text=" + URLEncoder.encode(subject + "\n\n" + messageText, StandardCharsets.UTF_8)));
                } else {
                    telegramIntent.setData(Uri.parse(getAppContext(ContactActivity.this).getString(StringIds.telegramUrl) + "/?text=" + URLEncoder.encode(subject + "\n\n" + messageText)));
                }
                // The official Telegram app is preferred, then its web variant; if neither is
                // installed no package is set and the system picks a handler for the link.
                if (getAppInfo(ContactActivity.this).isPackageInstalled(getAppContext(ContactActivity.this), "org.telegram.messenger")) {
                    telegramIntent.setPackage("org.telegram.messenger");
                } else if (getAppInfo(ContactActivity.this).isPackageInstalled(getAppContext(ContactActivity.this), "org.telegram.messenger.web")) {
                    telegramIntent.setPackage("org.telegram.messenger.web");
                }
                startActivity(telegramIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a wa.me link for the given number carrying the subject and message, URL-encoded as for
     * Telegram above. The intent is pinned to WhatsApp if it is installed, else to the Business
     * app, else left for the system to resolve. Any exception, such as no app able to open the
     * link, shows a failure toast instead of crashing.
     */
    public void openWhatsApp(String subject, String messageText, Context context, String phoneNumber) {
        try {
            final Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_VIEW);
            whatsappIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                whatsappIntent.setData(Uri.parse("https://wa.me/" + phoneNumber + "/?text=" + URLEncoder.encode(subject + "\n\n" + messageText, StandardCharsets.UTF_8)));
            } else {
                whatsappIntent.setData(Uri.parse("https://wa.me/" + phoneNumber + "/?text=" + URLEncoder.encode(subject + "\n\n" + messageText)));
            }
            if (appInfo.isPackageInstalled(context, "com.whatsapp")) {
                whatsappIntent.setPackage("com.whatsapp");
            } else if (appInfo.isPackageInstalled(context, "com.whatsapp.w4b")) {
                whatsappIntent.setPackage("com.whatsapp.w4b");
            }
            context.startActivity(whatsappIntent);
        } catch (final Exception e1) {
            AppUtils.showToast(context.getString(StringIds.whatsappOpenFailed), context);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is empty.
        return true;
    }
}
