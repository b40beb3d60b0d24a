/*
 * Runs MainActivity against a local PushServer that serves a test resource of two messages. It
 * checks that the messages are fetched, stored through DataLoader and shown in a list opened by
 * the status icon. startPushServer() must run before any activity is built: it clears PushClient's
 * static instance and writes the server's URL into the default preferences, so the next client
 * created uses it. awaitRequests() is the sync point after each start, because the requests run on
 * threads named HttpRequest and their results are posted to the main looper. Each test stops the
 * server in finally.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;
import com.braravex.degrees2utm.activities.SettingsActivity;

import app.monetize.AppSettings;
import app.resources.Drawables;
import app.updates.PushClient;
import pushserver.PushServer;
import saved.DataLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1 and 30: the messages of the push server (its stand-in, serving a file of two) are stored
 * and listed behind the home status icon.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's web requests have answered, then delivers the answers. */
    static void awaitRequests() throws InterruptedException {
        // Every 10 ms, scans all live threads until none is named HttpRequest.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("HttpRequest"))) {
            Thread.sleep(10);
        }
        // Answers posted from those threads run only when the main looper is idled.
        idle();
    }

    private static ImageView icon(MainActivity main) {
        return main.findViewById(R.id.statusIcon);
    }

    /** Starts the push server with the test messages and points a new push client at it. */
    private PushServer startPushServer() throws Exception {
        // Port 0 lets the system choose a free port; getPort() then gives the bound one for the
        // URL.
        PushServer server = PushServer.start(0, new File(getClass().getResource("/pushserver/messages.txt").toURI()));
        // the client of an earlier test's application goes with it
        ReflectionHelpers.setStaticField(PushClient.class, "instance", null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PushClient.pushUrlKey, "http://127.0.0.1:" + server.getPort()).commit();
        return server;
    }

    @Test
    public void pushedMessagesAreListedBehindTheStatusIcon() throws Exception {
        PushServer server = startPushServer();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.accept_button).performClick();
            awaitRequests();
            assertEquals(View.VISIBLE, icon(main).getVisibility());
            // getCreatedFromResId tells which resource the icon's drawable came from; with new
            // messages it is the highlighted one.
            assertEquals(Drawables.statusHighlighted, shadowOf(icon(main).getDrawable()).getCreatedFromResId());

            icon(main).performClick();
            idle();
            ListView list = main.findViewById(R.id.itemList);
            assertEquals(2, list.getCount());
            String[] texts = {"Tile archives (zip, sqlite, mbtiles) can be added to the map as layers.\n"
                    + "Pick the file from the map's menu.", "Arc 1950 UTM now covers zones 34S, 35S and 36S."};
            for (int i = 0; i < 2; i++) {
                // getChildAt works because both rows are laid out; each click opens a dialog with
                // that message's full text.
                list.getChildAt(i).performClick();
                idle();
                AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(texts[i], ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
                // Dismissing makes the next getLatestDialog return the next message's dialog.
                shown.dismiss();
            }
            main.onBackPressed();
            idle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MainFragment);
            // After the list has been opened and left, the icon returns to the default drawable.
            assertEquals(Drawables.statusDefault, shadowOf(icon(main).getDrawable()).getCreatedFromResId());

            // a new start asks again: the messages are stored once
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The new start fetches again, but the same two messages must not mark the icon again.
            awaitRequests();
            assertEquals(Drawables.statusDefault, shadowOf(icon(main).getDrawable()).getCreatedFromResId());
            // Still two stored, not four.
            assertEquals(2, new DataLoader(main).load().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAnswerAfterTheHomeScreenClosedIsTakenQuietly() throws Exception {
        PushServer server = startPushServer();
        try {
            // With consent already stored, no accept click is needed before the home screen's
            // request.
            new AppSettings(RuntimeEnvironment.getApplication()).setAccepted(true);
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            awaitRequests();
            home.pause().stop().destroy();
            // Settings asks again when it resumes; the closed home screen still listens
            Robolectric.buildActivity(SettingsActivity.class).setup();
            awaitRequests();
            // The test passes when the late answer throws nothing and the store holds the two
            // messages once.
            assertEquals(2, new DataLoader(RuntimeEnvironment.getApplication()).load().size());
        } finally {
            server.stop();
        }
    }
}
