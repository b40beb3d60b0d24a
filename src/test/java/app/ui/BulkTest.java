/*
 * Runs the bulk path end to end on a real MainActivity under Robolectric. openBulk optionally
 * stores a premium state and a projected output CRS, then opens bulk Transform from the home grid.
 * convert pastes lines, presses convert and polls until the worker threads have posted the result
 * screen. The tests then read the result text, exercise copy, share and save, and check what
 * happens when the result view is rebuilt or the result screen is removed mid-build. They also
 * cover the free line limit. TransformFragment.bulkResults is static and is read by the result
 * screen, so one test replaces it to control when building proceeds.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.monetize.AppSettings;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;

import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * TransformFragment in bulk mode, then BulkConversionFragment with share, save and copy.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkTest {

    /**
     * Every bulk result starts with this line. The free-limit test expects it as the whole output.
     */
    private static final String HEADER = "# Bulk conversion by Degrees to UTM\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by openBulk, so each test gets a freshly built activity.
     */
    private MainActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bulk Transform from home, its output kept as WGS 84 / UTM zone 31N as a subscriber. */
    private void openBulk(boolean premium) {
        AppSettings settings = new AppSettings(app);
        // The premium branch marks the product owned and stores an output CRS. Without it, the
        // free path runs with the stored defaults.
        if (premium) {
            settings.updateProductState("premium", true, true);
            List<ProjectedCoordSystem> utm = ProjectedCoordSystem.loadPcsList("WGS 84", app);
            // Index 30 of the WGS 84 list is the entry the expected rows label zone 31N. Its
            // geographic system is set to the default before it is saved as a string.
            ProjectedCoordSystem zone31 = utm.get(30);
            zone31.setGcs(GeogCoordSystem.getDefault());
            settings.putString("transform_pcs_out_bulk", zone31.toString());
            // Turning the output switch on makes the bulk rows projected, for example "31 U 452315
            // 5410985", rather than degrees.
            settings.putBoolean("pref_switch_output_bulk", true);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Accept is pressed first, as in every test that reaches the home grid.
        activity.findViewById(R.id.accept_button).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.gridView);
        // The tile view at grid position 8 is built straight from the adapter, and clicking its
        // itemContainer opens bulk Transform.
        grid.getAdapter().getView(8, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
    }

    /** Pastes the lines, converts, and waits for the worker threads and the result screen. */
    private String convert(String lines) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.bulkInput)).setText(lines);
        activity.findViewById(R.id.convertButton).performClick();
        // Polls up to 200 times at 20 ms, about four seconds, draining the looper each round.
        // Conversion runs on worker threads and only shows up once posted back. The loop stops as
        // soon as the result screen is showing with non-empty text.
        for (int i = 0; i < 200 && !(shown() instanceof BulkConversionFragment && !resultText().isEmpty()); i++) {
            Thread.sleep(20);
            idle();
        }
        // Every dialog shown during the run, including the progress dialog, must be closed by the
        // time the result is read.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        return resultText();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String resultText() {
        TextView view = activity.findViewById(R.id.result_text);
        // Before the result screen exists there is no such view, and an empty string keeps the
        // polling loops going.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void linesConvertedThenSharedSavedAndCopied() throws Exception {
        // FileProvider keeps the first test's data folder in a static cache: each test has its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        openBulk(true);
        // Two "lat,lon" lines, each turned into a zone, band, easting and northing row under the
        // single header and CRS line.
        String result = convert("48.85,2.35\n43.6,3.88");
        String expected = HEADER + "# CRS: WGS 84 / UTM zone 31N\n31 U 452315 5410985\n31 T 571026 4827823\n";
        assertEquals(expected, result);

        activity.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard copy is the same text trimmed, so the final newline is dropped.
        assertEquals(expected.trim(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.share_button).performClick();
        // Share starts a chooser that wraps ACTION_SEND. The stream URI's last path segment names
        // the file written under the external "text" folder.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File shared = new File(activity.getExternalFilesDir("text"), stream.getLastPathSegment());
        assertEquals(expected, new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));

        activity.findViewById(R.id.save_button).performClick();
        // Save asks for a folder with a document-tree picker. The test answers with a file URI to
        // a temporary folder, and exactly one file with the full text must appear there.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        File folder = Files.createTempDirectory("bulk").toFile();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        idle();
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertEquals(expected, new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A line that fails gives "?" in its place; a last line with an empty field still closes the
     * progress dialog; the result shows once when its view is made again.
     */
    @Test
    public void failedLinesKeepTheirRows() throws Exception {
        openBulk(true);
        String rows = "# CRS: WGS 84 / UTM zone 31N\n31 U 452315 5410985\n?\n?\n?\n";
        // Four inputs: a valid point, latitude 91 out of range, a non-numeric "abc", and a last
        // line with an empty longitude. Each failure keeps its place as a "?" row.
        assertEquals(HEADER + rows, convert("48.85,2.35\n91,0\nabc,2\n48.85,"));

        Fragment result = shown();
        // Detaching and then attaching the same fragment rebuilds its view. The text must fill in
        // again, polled up to 100 times at 20 ms, and appear only once.
        activity.getSupportFragmentManager().beginTransaction().detach(result).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(result).commitNow();
        for (int i = 0; i < 100 && resultText().isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(HEADER + rows, resultText());
    }

    /** The projected input switch stored on for bulk mode is on again when the screen opens. */
    @Test
    public void projectedInputSwitchRestored() {
        // Stored before the screen opens, because the fragment reads the switch state when it is
        // created.
        new AppSettings(app).putBoolean("pref_switch_input_bulk", true);
        openBulk(false);
        assertTrue(((CompoundButton) activity.findViewById(R.id.inputSwitch)).isChecked());
    }

    /** The result screen is left while its CSV is still being built: the progress dialog closes. */
    @Test
    public void resultScreenLeftWhileBuilding() throws Exception {
        final CountDownLatch left = new CountDownLatch(1);
        // The iterator blocks until the latch is counted down, or for at most five seconds. This
        // holds the CSV build inside iteration while the fragment is removed.
        TransformFragment.bulkResults = new ArrayList<String>() {
            @Override
            public Iterator<String> iterator() {
                try {
                    left.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.iterator();
            }
        };
        openBulk(true);
        // The result screen is put in directly, without a conversion, so it builds from the
        // planted list and shows its progress dialog at once.
        Fragment result = new BulkConversionFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, result).commitNow();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        activity.getSupportFragmentManager().beginTransaction().remove(result).commitNow();
        // The latch is released only after removal, so building finishes with the fragment gone.
        // The progress dialog must still close within the polling window.
        left.countDown();
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    /** Free users have a line limit of 0: the run ends at once with the header alone. */
    @Test
    public void freeLineLimitEndsTheRun() throws Exception {
        openBulk(false);
        // The free path stores no output CRS, and with a limit of 0 no line is converted. The
        // output is the header alone and bulkResults stays empty.
        assertEquals(HEADER, convert("48.85 2.35\n-15.4 28.3"));
        assertTrue(TransformFragment.bulkResults.isEmpty());
    }
}
