/*
 * Static helpers shared across screens: number, unit, bearing and date formatting,
 * drawable-to-bitmap rendering, colour swatches, Java object serialization to Base64 text, MD5 hex
 * digests, dialogs, toasts and validated text-field parsing. The only state held is one shared
 * CoordinateConverter, which formatLength uses for feet. formatArea and showOneTimeDialog read
 * AppSettings on every call, so a changed unit or a stored dialog choice applies on the next call.
 * hideKeyboard, showOneTimeDialog and showToast cast their Context to Activity, so they need an
 * Activity rather than an application context.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Layout;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selvotra.core.views.CustomEditText;

import app.geo.convert.CoordinateConverter;
import app.monetize.AppSettings;
import app.model.Waypoint;
import androidx.core.content.ContextCompat;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

public abstract class AppUtils {

    //================================================================================
    // Global
    //================================================================================
    // Converter
    public static final CoordinateConverter converter = new CoordinateConverter();

    /**
     * The listener is never removed, so it runs on every later layout of the view. Each time the
     * text wraps past one line, it is cut back to the end of the first line and given an ellipsis
     * and a closing parenthesis. The setText call triggers one more layout, in which the shortened
     * text is checked again.
     */
    public static void ellipsizeToOneLine(
            final TextView text
    ) {
        text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lines = text.getLineCount();
                if (lines > 1) {
                    Layout layout = text.getLayout();
                    int end = layout.getLineEnd(0);
                    // For example, if the first line ends at offset 30, characters 0 to 26 are
                    // kept and followed by the ellipsis and ')', 29 characters in all.
                    String s = text.getText().subSequence(0, end - 3) + "\u2026" + ")";
                    text.setText(s);
                }
            }
        });
    }

    //================================================================================
    // Formatting
    //================================================================================

    public static String currentTimestamp() {
        Long ts = Calendar.getInstance().getTimeInMillis();
        // The stamp is the year, the abbreviated month name and the unpadded day, then a hyphen
        // and 24-hour time with seconds, with no separators. Locale.US keeps the month name in
        // English whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMMd-HHmmss", Locale.US);
        return sdf.format(ts);
    }

    public static String formatTwoDecimals(double num) {
        // Locale.ENGLISH fixes the decimal separator to a dot, so 3.14159 gives "3.14" on every
        // device.
        return String.format(Locale.ENGLISH, "%.2f", num);
    }

    public static String formatDegrees(double num) {
        return String.format(Locale.ENGLISH, "%.2f" + "\u00B0", num);
    }

    /**
     * num is an area in square meters, converted by the stored area unit (0 to
     * 3). Any other unit yields an empty string. Example: 25000 with unit 2 gives "2.50" plus the
     * hectare suffix.
     */
    public static String formatArea(double num, Context context) {
        int unit = new AppSettings(context).getAreaUnit();
        StringBuilder strDist = new StringBuilder();
        String unitText = "";

        switch (unit) {
            case 0:
                unitText = context.getString(StringIds.areaSquareMetersSuffix);
                strDist.append(formatTwoDecimals(num) + unitText);
                break;
            case 1:
                unitText = context.getString(StringIds.areaSquareFeetSuffix);
                // One square metre is about 10.764 square feet, so 100 gives "1076.40".
                strDist.append(formatTwoDecimals(num * 10.764) + unitText);
                break;
            case 2:
                unitText = context.getString(StringIds.areaHectaresSuffix);
                strDist.append(formatTwoDecimals(num / 10000) + unitText);
                break;
            case 3:
                unitText = context.getString(StringIds.areaSquareKilometersSuffix);
                // There are 1,000,000 square metres in a square kilometre, so 2,500,000 gives
                // "2.50".
                strDist.append(formatTwoDecimals(num / 1000000) + unitText);
                break;
        }

        return strDist.toString();
    }

    public static String formatBearing(double bearing) {
        // Bearings from -180 up to 0 are moved into the 180 to 360 range, so -90 becomes 270.
        // Anything above 360 or below -180 returns "Unknown".
        if (bearing < 0 && bearing >= -180) {
            bearing += 360;
        }

        if (bearing > 360 || bearing < -180) {
            return "Unknown";
        }

        String[] brText = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S",
                "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
        // Adding half of a 22.5-degree sector centres each label on its direction. For 270: 281.25
        // % 360 is 281.25, divided by 22.5 gives 12.5, floored to 12, which is "W". For 350:
        // 361.25 % 360 is 1.25, which gives index 0, "N".
        String cardinal = brText[(int) (Math.floor(( ((bearing + 11.25) % 360)) / 22.5))];

        return formatTwoDecimals(bearing) + "\u00B0 " + cardinal;
    }

    public static String formatEightDecimals(double num) {
        return String.format(Locale.ENGLISH, "%.8f", num);
    }

    /**
     * Metric output switches to kilometres from 1000 m, so 1500 gives "1.50km" and 999 gives
     * "999.00m". With feet set, the value goes through the shared converter and stays in feet
     * however large it is.
     */
    public static String formatLength(double num, boolean feet) {
        if (!feet) {
            String unit = "m";
            if (num >= 1000) {
                num = num / 1000;
                unit = "km";
            }

            return formatTwoDecimals(num) + unit;
        } else {
            return formatTwoDecimals(converter.metersToFeet(num)) + "ft";
        }
    }

    public static String formatWithPrecision(double num, int prec) {
        // The format string is built from prec, so prec 3 gives "%.3f" and 1.23456 becomes
        // "1.235".
        return String.format(Locale.ENGLISH, "%." + prec + "f", num);
    }

    public static String formatWithPattern(double num, String pattern) {
        // pattern must hold one conversion that accepts a double, such as "%.1f km"; otherwise
        // String.format throws.
        return String.format(Locale.ENGLISH, pattern, num);
    }

    public static String formatDateTime(long ts) {
        String pattern = "yyyy MMM d h:mm a";
        boolean sameYear = false;
        boolean sameDay = false;

        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ts);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            sameYear = true;
        }

        if (then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            sameDay = true;
        }

        // The year is dropped for timestamps in the current year, and the date as well when the
        // day of the year also matches, leaving only a time such as "3:05 PM". sameDay ignores the
        // year, so it counts only together with sameYear. Both calendars use the default time
        // zone.
        if (sameYear) pattern = "MMM d h:mm a";
        if (sameYear && sameDay) pattern = "h:mm a";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(ts);
    }

    //================================================================================
    // Drawables
    //================================================================================

    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            // The bitmap takes the drawable's intrinsic size. Drawables with no intrinsic size
            // report -1, createBitmap rejects sizes that aren't positive, and the catch turns that
            // into null.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    public static Bitmap drawableToBitmapSized(Drawable drawable, int width, int height) {
        try {
            // The drawable is stretched to the requested size instead; sizes that aren't positive
            // also return null.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Maps each localized unit label to its stored code, 0 to 4. LinkedHashMap keeps insertion
     * order, so callers that iterate over it see the labels in code order. If two labels translate
     * to the same text, they share one key and the later code wins.
     */
    public static LinkedHashMap unitOptionsMap(Activity activity) {
        LinkedHashMap<String, Integer> mapOptions = new LinkedHashMap<>();

        mapOptions.put(activity.getString(StringIds.firstUnitOption), 0);
        mapOptions.put(activity.getString(StringIds.secondUnitOption), 1);
        mapOptions.put(activity.getString(StringIds.thirdUnitOption), 2);
        mapOptions.put(activity.getString(StringIds.fourthUnitOption), 3);
        mapOptions.put(activity.getString(StringIds.fifthUnitOption), 4);

        return mapOptions;
    }

    /**
     * The bitmap is a square whose side is the swatch dimension in pixels. createColorDrawable
     * sets the same bounds, so the coloured shape fills the whole bitmap.
     */
    public static Bitmap createSwatchBitmap(Context context, int color) {
        int size = context.getResources().getDimensionPixelSize(Dimens.swatchSize);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        GradientDrawable gradient = (GradientDrawable) createColorDrawable(context, color);
        gradient.draw(canvas);

        return bitmap;
    }

    /**
     * The swatch resource must inflate to a GradientDrawable, or the cast throws
     * ClassCastException. setColor replaces its fill with the given ARGB colour.
     */
    public static Drawable createColorDrawable(Context context, int color) {
        int size = context.getResources().getDimensionPixelSize(Dimens.swatchSize);
        Drawable drawable = ContextCompat.getDrawable(context, Drawables.colorSwatch);
        drawable.setBounds(0, 0, size, size);
        ((GradientDrawable) drawable).setColor(color);
        return drawable;
    }

    //================================================================================
    // Miscellaneous
    //================================================================================

    public static void hideKeyboard(Context context) {
        // context must be an Activity because of the cast below.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((Activity) context).getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(context);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openInMaps(Waypoint waypoint, Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The URI is built by string conversion, so latitude 10.5 and longitude -20.25 give
            // "geo:10.5,-20.25". Any failure, including having no app that handles geo URIs, shows
            // the toast instead.
            String strUri = "geo:" + waypoint.getLatitude() + "," + waypoint.getLongitude();
            Uri uri = Uri.parse(strUri);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception ex) {
            showToast("Maps application not found. Install and try again", activity);
        }
    }

    public static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data);

        byte[] hash = md.digest();

        StringBuilder md5 = new StringBuilder();

        for (byte b : hash) {
            // Masking with 0xff turns the signed byte into 0 to 255, so -1 gives "ff" instead of
            // "ffffffff". Single digits get a leading zero, so 10 gives "0a". The 16-byte digest
            // therefore always yields 32 lowercase hex characters.
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) md5.append('0');
            md5.append(hex);
        }

        return md5.toString();
    }

    public static String serializeToBase64(Serializable object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The object is Java-serialized into the buffer, and those bytes are then
            // Base64-encoded into a fresh buffer. Base64.DEFAULT inserts line breaks, which
            // deserializeFromBase64 accepts because it decodes with the same flag. An object that
            // can't be serialized throws NotSerializableException, which is an IOException.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);

            byte[] objBytes = baos.toByteArray();
            baos.close();
            baos = new ByteArrayOutputStream();

            Base64OutputStream b64os = new Base64OutputStream(baos, Base64.DEFAULT);
            b64os.write(objBytes);
            // Closing the Base64 stream writes its final padded block, so it has to happen before
            // the buffer is read.
            b64os.close();
            baos.close();

            return baos.toString();
        } catch (IOException e) {
            AppLog.logError("io_err", e.getMessage());
            return e.getMessage();
        }
    }

    public static Object deserializeFromBase64(String base64objString) {
        try {
            // The Base64 text is decoded as the object stream reads it. Any failure, such as
            // malformed input, an unknown class or a null string, is logged and returns null, so
            // callers must check for null and cast the result.
            ByteArrayInputStream bais = new ByteArrayInputStream(base64objString.getBytes());
            Base64InputStream b64is = new Base64InputStream(bais, Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(b64is);

            return ois.readObject();
        } catch (Exception e) {
            AppLog.logError("ots_err", e.getMessage());
            return null;
        }
    }

    public static String normalizeQuotes(String text) {
        // Replace typographic quotes and backticks with plain ASCII ones

        text = text.replaceAll("[\u201C\u201D]", "\""); // Double quotes
        text = text.replace("`", "'");
        text = text.replace("\u2019", "'"); // ’ Apostrophe

        return text;
    }

    //================================================================================
    // Alerts
    //================================================================================

    public static void showAlert(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Because the dialog can't be cancelled, back presses and taps outside it are ignored;
        // only OK closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public static void showOneTimeDialog(
            final String key,
            String title,
            String description,
            Context context,
            boolean includeCheckbox
    ) {
        final AppSettings appSettings = new AppSettings(context);
        // Any non-empty value stored under key suppresses the dialog. Only the checkbox writes
        // that value, "y" when ticked and empty when unticked, so with includeCheckbox false the
        // dialog appears on every call.
        if (!appSettings.getString(key).isEmpty()) return;

        final LayoutInflater li = ((Activity) context).getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false).setTitle(null);
        View view = li.inflate(Strings.oneTimeDialog, null);
        builder.setView(view);
        final AlertDialog mDialog = builder.create();

        ((TextView) view.findViewById(Ids.dialogTitle)).setText(title);
        ((TextView) view.findViewById(Ids.dialogDescription)).setText(description);

        CheckBox cb = (CheckBox) view.findViewById(Ids.dontShowAgainCheckBox);
        cb.setVisibility(!includeCheckbox ? View.GONE : View.VISIBLE);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setString(key, isChecked ? "y" : "");
            }
        });

        // Both buttons only dismiss the dialog. The checkbox choice was already saved when it
        // changed, so closing stores nothing more.
        view.findViewById(Ids.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        view.findViewById(Ids.dismissButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * The toast is built on the Activity's UI thread, so this may be called from worker threads;
     * context must be an Activity.
     */
    public static void showToast(final String message, final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0 , 0);
                toast.show();
            }
        });
    }

    //================================================================================
    // Text Input
    //================================================================================

    public static Object parseInput(CustomEditText editText, String type, Context context) {
        // When the trimmed text is empty, the field shows an error, takes focus and null is
        // returned. Otherwise "int", "float" and "double" parse the text, and any other type
        // returns the trimmed string, so " 42 " with "int" yields Integer 42. Parse errors, such
        // as "4.5" for "int", throw NumberFormatException to the caller.
        Object output = null;

        String inputText = editText.getText().toString().trim();

        if (inputText.isEmpty()) {
            editText.setError(context.getString(StringIds.requiredFieldError));
            editText.requestFocus();
            return output;
        }

        switch(type) {
            default :
                output = inputText;
                break;

            case "int" :
                output = Integer.parseInt(inputText);
                break;

            case "float" :
                output = Float.parseFloat(inputText);
                break;

            case "double" :
                output = Double.parseDouble(inputText);
                break;
        }
        return output;
    }
}
