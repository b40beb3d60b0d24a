/*
 * Exercises the uncaught-exception handler that the app's screens install as the thread default,
 * using a platform handler of the test's own as the previous default. After the main screen and
 * three grid tiles are opened, each of which may install the handler, the test checks that the
 * installed handler still wraps the platform handler and not another copy of itself. It then feeds
 * one crash straight to the handler and checks two things: exactly one email chooser is started,
 * carrying the report, and the crash reaches the platform handler once. The finally block puts
 * back the process-wide default so that later tests are unaffected.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The crash report of CrashHandler, installed by the screens that create one.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Runs every message queued on the main looper, so clicks and the fragment changes they post
     * finish before the next step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneReportAndOneEmailPerCrash() {
        // The default handler is global to the process, so it is saved here and restored in the
        // finally block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> platform = new ArrayList<>();
        // Stands for the platform's own handler: it only records what it is given, so the test can
        // count how often a crash is forwarded.
        Thread.UncaughtExceptionHandler platformHandler = (thread, ex) -> platform.add(ex);
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The first screen has to be accepted before the home grid can be used.
            main.findViewById(R.id.accept_button).performClick();
            idle();
            GridView grid = main.findViewById(R.id.gridView);
            // Datum Transform twice and the waypoint list: each view creation may install a handler
            for (int tile : new int[]{7, 7, 10}) {
                // Each tile view is built fresh from the adapter and clicked, then back returns to
                // the grid; the grid is looked up again because the old view may no longer be
                // shown.
                grid.getAdapter().getView(tile, null, grid).findViewById(R.id.itemContainer).performClick();
                idle();
                main.onBackPressed();
                idle();
                grid = main.findViewById(R.id.gridView);
            }
            CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
            // If opening a screen had wrapped an existing CrashHandler, defaultHandler would be
            // that CrashHandler and not the platform handler.
            assertSame(platformHandler, handler.defaultHandler);

            // The cause chain gives the report a second section; the crash is created in this
            // method, so its stack trace names this test.
            Throwable crash = new IllegalStateException("boom", new ArithmeticException("divide by zero"));
            handler.uncaughtException(Thread.currentThread(), crash);
            Intent chooser = shadowOf(main).getNextStartedActivity();
            // Nothing else was started, so the crash produced exactly one chooser.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("Degrees to UTM has crashed, email crash log to developer?",
                    chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("message/rfc822", email.getType());
            assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Error report for Degrees to UTM", email.getStringExtra(Intent.EXTRA_SUBJECT));
            String report = email.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(report.startsWith("Version: 1.0\n"));
            assertTrue(report.contains("\njava.lang.IllegalStateException: boom\n\n--------- Stack trace ---------\n\n "));
            assertTrue(report.contains("CrashHandlerTest.oneReportAndOneEmailPerCrash(CrashHandlerTest.java:"));
            assertTrue(report.contains("--------- Cause ---------\n\njava.lang.ArithmeticException: divide by zero\n"));
            // After building the email, the handler passes the same throwable on to the previous
            // default exactly once.
            assertEquals(1, platform.size());
            assertSame(crash, platform.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
