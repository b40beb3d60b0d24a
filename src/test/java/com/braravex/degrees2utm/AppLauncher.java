/*
 * Runs the whole app under Robolectric as a scripted session: start reads system properties,
 * prepares the device, launches MainActivity, then passes each ';'-separated action to run and
 * calls report after every one. The launcher keeps its own back stack of activity controllers,
 * alongside stacks of request codes and request intents that launch pushes and report pops
 * together, so a closing screen's result reaches the screen below it. Views are found across all
 * windows through roots, find and findByText, with the top-most window searched first. Everything
 * goes to standard output, so a session reads as a transcript.
 */
package com.braravex.degrees2utm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.braravex.degrees2utm.activities.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * The start command: runs the app under Robolectric as a user, the device and other apps would, and prints what
 * each window shows. Not part of the test suite (no surefire pattern matches its name).
 *
 *   mvn -q -Pstart test -Dactions="..." [-Dlink=geo:48.85,2.35] [-Dcountry=us] [-Dqualifiers=w360dp-h640dp-xhdpi]
 *       [-Dshots=DIR]
 *
 * -Dlink starts MainActivity with a VIEW link; -Dcountry is the country of the mobile network the device is on when
 * the app starts.
 *
 * Actions, separated by ';':
 *   dump                   the views of every window (top-most last)
 *   shot:FILE.png          screenshot of the screen
 *   click:NAME             click the view with id NAME (app id or android:NAME) or with the text NAME
 *   longclick:NAME         long click
 *   item:NAME=N            click row N of the list or grid NAME (scrolled into view)
 *   longitem:NAME=N        long click row N of the list or grid NAME
 *   select:NAME=N          choose entry N of the spinner NAME
 *   type:NAME=TEXT         set the text of an EditText
 *   menu:NAME              choose the options-menu item with id or title NAME
 *   tap:X,Y                touch at screen pixel X,Y
 *   back                   the BACK key
 *   wait:MS                let MS milliseconds pass (the app's background work runs meanwhile)
 *   restart                close the app and start it again (new process: stored data stays)
 *   gps:LAT,LON[,ALT[,ACC[,SATS]]] the device delivers a GPS fix (SATS: satellites in the fix's extras)
 *   clip:TEXT              another app puts TEXT on the clipboard
 *   pick:PATH              the system file or folder picker answers the app's last request with PATH
 *   broadcast:ACTION[,KEY=VALUE...]   another app sends a broadcast to the app; the replies are printed
 *   call:CLASS[,KEY=VALUE...]         another app starts the app's activity CLASS (".api.Elevation") for a result,
 *                          with the action of its intent filter; the result is printed when it ends
 *   prefs:FILE             the app's stored preferences file FILE, as the device keeps it
 * Extras are strings; KEY:TYPE=VALUE gives another type (TYPE d double, i int, l long, f float, b boolean), and a
 * KEY EXTRA_X stands for android.intent.extra.X: broadcast:ACTION,EXTRA_TEXT=ll_mgrs,lat:d=33.3,lon:d=44.4
 * Intents that the app sends to other apps (share, e-mail, maps, ...), its toasts and finished screens are printed
 * after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Used when -Dactions is absent: print the views, then save start.png.
     */
    private static final String DEFAULT_ACTIONS = "dump;shot:start.png";

    /**
     * The front screen is at the head of the deque; launch pushes, report and restart pop.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Per screen on the stack: the request code it was started with (-1 none, -2 another app) and the intent. */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * Pushed and popped together with stack and requestCodes; if the three fell out of step, a
     * result would be handed to the wrong screen.
     */
    private final Deque<Intent> requestIntents = new ArrayDeque<>();
    /**
     * Set when the app asks for a picker and cleared once pick answers it; only the latest
     * unanswered request is kept.
     */
    private Intent lastPickerRequest;
    private Activity lastPickerActivity;
    /**
     * Counts of toasts and broadcasts already printed, so report prints only new ones;
     * broadcastsSeen is also moved past broadcasts the launcher itself sends.
     */
    private int toastsSeen;
    private int broadcastsSeen;
    private File outDir;

    @Test
    public void start() throws Exception {
        // a spinner reports a selection as a device does: once, after the pick, not again for the same entry
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // background tasks finish before the next action (a user waits for them)
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Qualifiers take effect only for activities built afterwards, so they are set before any
        // launch; the default is a 360x640 dp xhdpi screen.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w360dp-h640dp-xhdpi"));
        String actions = System.getProperty("actions", DEFAULT_ACTIONS);
        outDir = new File(System.getProperty("shots", "target/screenshots")).getAbsoluteFile();
        outDir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Granting every permission the manifest requests up front means no permission prompt
        // interrupts the script.
        grantPermissions(app);
        String country = System.getProperty("country");
        if (country != null && !country.isEmpty()) {
            // The country applies only to code that runs after it is set, so Application.onCreate
            // is run again; the broadcasts sent during that start-up are then counted as seen
            // rather than printed as replies.
            shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setNetworkCountryIso(country);
            // the app's process starts on that network
            app.onCreate();
            broadcastsSeen = shadowOf(app).getBroadcastIntents().size();
        }
        // Both servers start before the first activity, so their URLs are already in the
        // preferences when the app first reads them; each is skipped when its resource file is
        // missing.
        startElevationServer(app);
        startPushServer(app);
        String link = System.getProperty("link");
        // Without a link the app starts from a plain MAIN intent; with one, from a VIEW intent
        // carrying that URI.
        Intent first = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // -1 marks a screen not started for a result, so closing it prints no result and hands
        // none back.
        launch(MainActivity.class, first, -1);
        report();
        for (String action : actions.split(";")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            System.out.println("> " + action);
            // With no screen left, only actions that need no activity run (restart, broadcast,
            // call and prefs); any other action is announced as skipped.
            if (stack.isEmpty() && !action.equals("restart") && !action.startsWith("broadcast:")
                    && !action.startsWith("call:") && !action.startsWith("prefs:")) {
                System.out.println("(the app is closed)");
                continue;
            }
            run(action);
            report();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        if (elevationServer != null) elevationServer.stop();
        if (pushServer != null) pushServer.stop();
    }

    private elevationserver.ElevationServer elevationServer;

    /** The elevation web APIs the app calls: their stand-in server on this machine, set as the app's base URLs. */
    private void startElevationServer(Application app) throws Exception {
        java.net.URL grid = getClass().getResource("/elevationserver/grid.asc");
        if (grid == null) return;
        // Port 0 lets the server choose a free port, which is then read back to build the base
        // URL.
        elevationServer = elevationserver.ElevationServer.start(0, new File(grid.toURI()));
        String url = "http://127.0.0.1:" + elevationServer.getPort();
        // Both elevation keys point at the one local server; commit writes synchronously, so the
        // values are in place before the app starts.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(geo.ElevationService.googleElevationUrlKey, url)
                .putString(geo.ElevationService.openTopoDataUrlKey, url).commit();
    }

    private pushserver.PushServer pushServer;

    /** The push server the app asks for messages: its stand-in on this machine, set as the app's base URL. */
    private void startPushServer(Application application) throws Exception {
        java.net.URL messages = getClass().getResource("/pushserver/messages.txt");
        if (messages == null) return;
        // Same scheme as the elevation server: a free port, and a base URL written under the app's
        // push URL key.
        pushServer = pushserver.PushServer.start(0, new File(messages.toURI()));
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(app.updates.PushClient.pushUrlKey, "http://127.0.0.1:" + pushServer.getPort()).commit();
    }

    private void run(String action) throws Exception {
        // The verb is the text before the first ':' and the argument is everything after it, so an
        // argument may itself contain ':' as typed extras do.
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        switch (verb) {
            case "dump": dump(); break;
            case "shot": shot(new File(outDir, arg)); break;
            case "click": click(find(arg)); break;
            case "longclick": find(arg).performLongClick(); break;
            case "item":
            case "longitem": {
                // A limit of 2 keeps any '=' that is part of the value.
                String[] kv = arg.split("=", 2);
                AdapterView<?> list = (AdapterView<?>) find(kv[0]);
                int pos = Integer.parseInt(kv[1]);
                // Only visible rows have child views, so the position is offset by the first
                // visible one: row 12 with row 8 first on screen is child 4.
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                // A row that is missing or cut off at the bottom is selected, then the list is
                // measured and laid out again at its own size so that the child for pos exists.
                if (row == null || row.getBottom() > list.getHeight()) {
                    // scroll it into view, as the user would
                    list.setSelection(pos);
                    idle();
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    row = list.getChildAt(pos - list.getFirstVisiblePosition());
                }
                View clickable = row == null ? null : clickableIn(row);
                // The row's own clickable view is used only when the list has no item listener;
                // otherwise the list's item-click path runs, even with a null row.
                if (verb.equals("item") && list.getOnItemClickListener() == null && clickable != null) {
                    // the row handles its own taps
                    clickable.performClick();
                } else if (verb.equals("item")) {
                    list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
                } else if (row != null) {
                    row.performLongClick();
                }
                break;
            }
            case "select": {
                String[] kv = arg.split("=", 2);
                View spinner = find(kv[0]);
                // a spinner without an id is found by the text it shows
                if (!(spinner instanceof AdapterView) && spinner.getParent() instanceof AdapterView) {
                    spinner = (View) spinner.getParent();
                }
                ((AdapterView<?>) spinner).setSelection(Integer.parseInt(kv[1]));
                break;
            }
            case "type": {
                String[] kv = arg.split("=", 2);
                View field = find(kv[0]);
                // a spinner beside a field may show the field's hint: take the empty field with that hint
                if (!(field instanceof EditText)) field = emptyFieldWithHint(roots(), kv[0]);
                ((EditText) field).setText(kv[1]);
                break;
            }
            case "menu": menu(arg); break;
            case "tap": tap(arg); break;
            case "back": back(); break;
            case "wait":
                // the app's background work (network requests) runs meanwhile
                Thread.sleep(Math.min(Long.parseLong(arg), 2000));
                ShadowLooper.idleMainLooper(Long.parseLong(arg), TimeUnit.MILLISECONDS);
                break;
            case "restart":
                while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
                requestCodes.clear();
                requestIntents.clear();
                // a new process: the application starts again, then MainActivity
                RuntimeEnvironment.getApplication().onCreate();
                launch(MainActivity.class, new Intent(Intent.ACTION_MAIN), -1);
                break;
            case "gps": gps(arg); break;
            case "clip": {
                ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", arg));
                break;
            }
            case "pick": pick(arg); break;
            case "broadcast": {
                String[] parts = arg.split(",");
                Intent intent = new Intent(parts[0]);
                putExtras(intent, parts);
                // The explicit package limits delivery to this app's receivers.
                intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                // print only what the app sends back
                broadcastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
                break;
            }
            case "call": {
                String[] parts = arg.split(",");
                // A leading '.' is completed with the app package, as in ".api.Elevation".
                String cls = parts[0].startsWith(".") ? "com.braravex.degrees2utm" + parts[0] : parts[0];
                Intent intent = new Intent();
                List<android.content.IntentFilter> filters = shadowOf(RuntimeEnvironment.getApplication()
                        .getPackageManager()).getIntentFiltersForActivity(
                        new ComponentName(RuntimeEnvironment.getApplication(), cls));
                // The first action of the first intent filter is used so the activity sees the
                // action it declares; with no filter the intent has no action.
                if (filters != null && !filters.isEmpty() && filters.get(0).countActions() > 0) {
                    intent.setAction(filters.get(0).getAction(0));
                }
                putExtras(intent, parts);
                // -2 marks a caller outside the app: the result is printed when the screen closes
                // but handed to no screen.
                launch(Class.forName(cls).asSubclass(Activity.class), intent, -2);
                break;
            }
            case "prefs": {
                java.util.Map<String, ?> all = RuntimeEnvironment.getApplication()
                        .getSharedPreferences(arg, Context.MODE_PRIVATE).getAll();
                // Keys are sorted so the output order is stable from run to run.
                for (String key : new java.util.TreeSet<>(all.keySet())) {
                    System.out.println("pref " + arg + ": " + key + " = " + all.get(key));
                }
                break;
            }
            default: throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** A row of a list (a dialog's choices) is clicked through its list, other views directly. */
    private static void click(View v) {
        // Climbs to the first clickable ancestor, stopping below any list. If nothing is clickable
        // and the climb ends directly inside a list, the list's item click runs for that row's
        // position; otherwise the view originally found gets performClick.
        View row = v;
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!row.isClickable() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    /** The row itself when it takes clicks, else its first descendant that does. */
    private static View clickableIn(View v) {
        // Depth-first, so the first clickable view in layout order wins; null when nothing in the
        // row takes clicks.
        if (v.isClickable()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = clickableIn(g.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** KEY=VALUE is a String extra; KEY:TYPE=VALUE another type; EXTRA_X means android.intent.extra.X. */
    private static void putExtras(Intent intent, String[] parts) {
        // parts[0] is the action or class, so extras start at index 1. For example, "lat:d=33.3"
        // gives key lat holding the double 33.3, "EXTRA_TEXT=ll_mgrs" gives
        // android.intent.extra.TEXT holding "ll_mgrs", and a part with no '=' gives an empty
        // string.
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            String key = kv[0], type = "s", value = kv.length > 1 ? kv[1] : "";
            if (key.contains(":")) {
                type = key.substring(key.indexOf(':') + 1);
                key = key.substring(0, key.indexOf(':'));
            }
            // 6 is the length of "EXTRA_".
            if (key.startsWith("EXTRA_")) key = "android.intent.extra." + key.substring(6);
            switch (type) {
                case "d": intent.putExtra(key, Double.parseDouble(value)); break;
                case "i": intent.putExtra(key, Integer.parseInt(value)); break;
                case "l": intent.putExtra(key, Long.parseLong(value)); break;
                case "f": intent.putExtra(key, Float.parseFloat(value)); break;
                case "b": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                // Any unknown type letter falls back to a String extra.
                default: intent.putExtra(key, value);
            }
        }
    }

    private void grantPermissions(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest requests none.
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    private void launch(Class<? extends Activity> cls, Intent intent, int requestCode) {
        // The stored request intent is a copy made before the component is set, and it is what
        // report later passes back with the result.
        requestIntents.push(new Intent(intent));
        intent = new Intent(intent).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        // The screen below is paused before the new one is created and stopped only after that one
        // is set up.
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(controller);
        requestCodes.push(requestCode);
        controller.setup();
        if (below != null) below.stop();
        idle();
        System.out.println("[screen " + cls.getSimpleName() + "]");
    }

    private Activity top() {
        // Fails on an empty stack, so callers check isEmpty first.
        return stack.peek().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints toasts, intents to other apps and broadcasts; opens the app's own activities; closes finished ones. */
    private void report() throws Exception {
        // Each round may open or close screens, whose own start-up may start more, so rounds
        // repeat until one changes nothing, at most ten times.
        for (int round = 0; round < 10; round++) {
            idle();
            boolean changed = false;
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text");
                System.out.println("toast: \"" + text + "\"");
            }
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
                Intent b = broadcasts.get(broadcastsSeen);
                System.out.println("broadcast: " + describe(b));
            }
            // intents started by any activity on the stack or by the application (one list for all of them; the
            // plain list holds the same intents again)
            ShadowActivity.IntentForResult started;
            while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                // started returns true only when it opened one of the app's own screens; pickers
                // and intents to other apps leave changed as it was.
                changed |= started(top(), started.intent, started.requestCode);
            }
            // Cleared so the same intents are not seen again in the next round.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            // close finished activities, handing their results back
            while (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                int requestCode = requestCodes.pop();
                Intent requestIntent = requestIntents.pop();
                Activity child = done.get();
                ShadowActivity shadow = shadowOf(child);
                done.pause();
                System.out.println("[" + child.getClass().getSimpleName() + " closed"
                        + (requestCode != -1 ? ", result " + shadow.getResultCode() + " " + describe(shadow.getResultIntent()) : "")
                        + "]");
                if (!stack.isEmpty()) {
                    // Only codes of 0 and up are real requests, so -1 and -2 hand nothing back.
                    if (requestCode >= 0) {
                        shadowOf(top()).receiveResult(requestIntent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    stack.peek().restart().resume();
                }
                // The closed screen is stopped and destroyed only after the one below it is back
                // in front.
                done.stop().destroy();
                changed = true;
            }
            if (!changed) break;
        }
    }

    private boolean started(Activity source, Intent intent, int requestCode) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName cn = intent.getComponent();
        // An implicit intent is resolved to the app's own activity unless it is VIEW, so VIEW
        // intents are always reported as going to another app, even when the app's own filter
        // matches.
        if (cn == null) {
            android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)
                    && !Intent.ACTION_VIEW.equals(intent.getAction())) {
                cn = new ComponentName(pkg, ri.activityInfo.name);
            }
        }
        if (cn != null && pkg.equals(cn.getPackageName())) {
            try {
                launch(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent, requestCode);
                return true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        String action = intent.getAction();
        // Picker requests are remembered for pick and printed; they count as no change because no
        // screen opened.
        if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_CREATE_DOCUMENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            lastPickerRequest = intent;
            // Falls back to the front screen when no source is given.
            lastPickerActivity = source != null ? source : top();
            System.out.println("picker: " + describe(intent) + " (answer with pick:PATH)");
            return false;
        }
        System.out.println("intent to another app: " + describe(intent));
        return false;
    }

    private void pick(String path) {
        // Only one answer per request: the request is cleared below, so a second pick without a
        // new request fails here.
        if (lastPickerRequest == null) throw new IllegalStateException("no picker is open");
        File file = new File(path).getAbsoluteFile();
        Intent data = new Intent();
        // Uri.fromFile builds the URI from the absolute path alone; whether the file exists is
        // left to the app.
        data.setData(Uri.fromFile(file));
        shadowOf(lastPickerActivity).receiveResult(lastPickerRequest, Activity.RESULT_OK, data);
        lastPickerRequest = null;
    }

    private static String describe(Intent intent) {
        if (intent == null) return "(no data)";
        StringBuilder sb = new StringBuilder();
        // A chooser is unwrapped to show its title and the intent it wraps.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            sb.append("chooser \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append("\" for ");
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        sb.append(intent.getAction());
        if (intent.getData() != null) sb.append(" ").append(intent.getData());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getPackage() != null) sb.append(" package=").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Extras are printed one per line, indented under the intent.
                sb.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        return sb.toString();
    }

    private void gps(String arg) {
        // Values after lat,lon are optional in order: altitude, accuracy and satellite count. For
        // example, "gps:48.85,2.35,35,4" sets altitude 35 and accuracy 4; accuracy is 5 when not
        // given.
        String[] p = arg.split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(p[0]));
        location.setLongitude(Double.parseDouble(p[1]));
        if (p.length > 2) location.setAltitude(Double.parseDouble(p[2]));
        location.setAccuracy(p.length > 3 ? Float.parseFloat(p[3]) : 5f);
        if (p.length > 4) {
            Bundle extras = new Bundle();
            extras.putInt("satellites", Integer.parseInt(p[4]));
            location.setExtras(extras);
        }
        // Time and elapsed realtime are set to now so that any check of the fix's age sees a fresh
        // fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled on every fix, so a fix can be delivered even when no earlier
        // action enabled GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    /** Taps the item of the menu that the screen shows: an action or overflow item of a shown toolbar (action bar). */
    private void menu(String name) {
        Activity activity = top();
        // getIdentifier returns 0 for an unknown name, leaving the title match.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        List<androidx.appcompat.widget.Toolbar> bars = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, bars);
        for (androidx.appcompat.widget.Toolbar bar : bars) {
            // Only shown toolbars count, and only visible items on them.
            if (!bar.isShown()) continue;
            android.view.Menu m = bar.getMenu();
            for (int i = 0; i < m.size(); i++) {
                android.view.MenuItem item = m.getItem(i);
                if (item.isVisible() && (item.getItemId() == id
                        || (item.getTitle() != null && name.equalsIgnoreCase(item.getTitle().toString())))) {
                    // the tapped item: the menu performs it (the activity, then its fragments) and closes
                    m.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        // Reached when no shown toolbar has a matching visible item.
        throw new IllegalArgumentException("no menu item " + name + " on screen");
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        // Depth-first in child order, so outer toolbars come before nested ones.
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** Root views of all windows (activity, dialogs, popups) in z-order, bottom first. */
    private static List<View> roots() {
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : wmg.getViewRootNames()) {
            View v = wmg.getRootView(name);
            // the windows of a closed screen are gone with it
            Context c = v == null ? null : v.getContext();
            // The view's context is unwrapped down to an activity, if there is one, so windows of
            // a destroyed activity are skipped while still registered.
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (c instanceof Activity && ((Activity) c).isDestroyed()) continue;
            // Only shown roots are returned, so hidden windows are neither searched nor printed.
            if (v != null && v.isShown()) roots.add(v);
        }
        return roots;
    }

    private View find(String name) {
        Activity activity = top();
        int id;
        if (name.startsWith("android:")) {
            // substring(8) drops the "android:" prefix to look up a framework id.
            id = activity.getResources().getIdentifier(name.substring(8), "id", "android");
        } else {
            id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        }
        List<View> roots = roots();
        // Windows are searched top-most first; within a window an id match is tried before a text
        // match.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id != 0 ? roots.get(i).findViewById(id) : null;
            if (v == null) v = findByText(roots.get(i), name);
            if (v != null && v.isShown()) return v;
            // a dialog keeps the user's fingers off the windows under it
            if (roots.get(i).getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) break;
        }
        throw new IllegalArgumentException("no view with id or text '" + name + "' on screen");
    }

    private static View emptyFieldWithHint(List<View> roots, String hint) {
        Deque<View> todo = new ArrayDeque<>();
        // Breadth-first from the top-most window; the first shown, empty EditText whose hint
        // matches, ignoring case, is returned.
        for (int i = roots.size() - 1; i >= 0; i--) todo.add(roots.get(i));
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (!v.isShown()) continue;
            if (v instanceof EditText && ((EditText) v).getText().length() == 0 && ((EditText) v).getHint() != null
                    && hint.equalsIgnoreCase(((EditText) v).getHint().toString())) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new IllegalArgumentException("no text field '" + hint + "' on screen");
    }

    private static View findByText(View v, String text) {
        if (!v.isShown()) return null;
        // a text field without an id is found by its text or, when empty, by its hint
        if (v instanceof TextView && (text.equalsIgnoreCase(((TextView) v).getText().toString())
                || (v instanceof EditText && ((TextView) v).getText().length() == 0
                    && ((TextView) v).getHint() != null && text.equalsIgnoreCase(((TextView) v).getHint().toString())))) {
            View c = v;
            // The nearest clickable ancestor below any list is returned, so clicking a label
            // reaches its button or row; with none, the text view itself is returned.
            while (!c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView)) {
                c = (View) c.getParent();
            }
            return c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findByText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void tap(String xy) {
        // the screen shows the windows drawn (map overlays take touches where they were drawn)
        for (View root : roots()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                // The bitmap is thrown away; the draw is done only for what drawing updates in the
                // views.
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        String[] p = xy.split(",");
        float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same screen pixel make one tap.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void back() {
        List<View> roots = roots();
        // With no window left to receive keys, the activity's onBackPressed is called directly.
        if (roots.isEmpty()) {
            top().onBackPressed();
            return;
        }
        // BACK goes to the top-most window, so an open dialog or popup gets it before the
        // activity.
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void dump() {
        for (View root : roots()) {
            int[] loc = new int[2];
            root.getLocationOnScreen(loc);
            // Each window is printed with its title, its screen position and its size, then its
            // view tree.
            System.out.printf("[window %s at %d,%d %dx%d]%n", root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : "?",
                    loc[0], loc[1], root.getWidth(), root.getHeight());
            dump(root, 1);
        }
    }

    private void dump(View v, int depth) {
        // Hidden views and their subtrees are skipped entirely.
        if (!v.isShown()) return;
        StringBuilder line = new StringBuilder();
        // getId() > 0 skips views with no id; ids that have no resource name are printed in hex.
        if (v.getId() > 0) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.getText().length() > 0) line.append(" \"").append(tv.getText()).append('"');
            else if (tv.getHint() != null && tv instanceof EditText) line.append(" hint \"").append(tv.getHint()).append('"');
            if (tv.getError() != null) line.append(" error \"").append(tv.getError()).append('"');
        }
        if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        // the image an ImageView shows, by its resource name (an icon's state)
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
            // The resource the drawable was created from; 0 when it is unknown, and then nothing
            // is printed.
            int res = shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
            if (res > 0) line.append(" image ").append(v.getResources().getResourceEntryName(res));
        }
        if (!v.isEnabled()) line.append(" (disabled)");
        // Plain containers with nothing to show print no line, and their children stay at the same
        // depth, which keeps the tree short.
        boolean interesting = line.length() > 0 || !(v instanceof ViewGroup) || v instanceof AdapterView;
        if (interesting) {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            System.out.printf("%s%s%s @%d,%d %dx%d%n", "  ".repeat(depth), v.getClass().getSimpleName(), line,
                    loc[0], loc[1], v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), interesting ? depth + 1 : depth);
        }
    }

    /** Draws every window (bottom first, with its dim) into one screen-sized bitmap. */
    private void shot(File file) throws Exception {
        DisplayMetrics dm = top().getResources().getDisplayMetrics();
        // The bitmap has the display's pixel size and starts black, so areas no window covers come
        // out black.
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots()) {
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // A window that dims behind it darkens everything drawn so far by dimAmount:
                    // 0.6 gives alpha round(153.0) = 153.
                    canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
                }
            }
            int[] loc = new int[2];
            root.getLocationOnScreen(loc);
            canvas.save();
            // Each window is drawn at its own screen offset, so dialogs land where the device
            // would show them.
            canvas.translate(loc[0], loc[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.printf("screenshot %dx%d -> %s%n", bitmap.getWidth(), bitmap.getHeight(), file);
    }
}
