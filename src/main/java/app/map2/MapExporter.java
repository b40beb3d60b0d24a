package app.map2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.model.Waypoint;

import app.mapshapes.CopyrightOverlay;

import app.monetize.AppSettings;

import app.overlay.MapPolygon;
import app.overlay.Marker;
import app.overlay.OverlayItem;

import androidx.core.content.ContextCompat;

import app.prefs.AppLog;

import app.resources.Menus;
import app.resources.StringIds;

import app.ui.BubbleInfoWindow;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Створення знімка поточного вигляду карти у растрове зображення та world-файл.
 */
public class MapExporter implements Runnable {

    /**
     * Зберегти зображення у файл PNG.
     *
     * @param bitmap Зображення.
     * @param file Цільовий файл.
     * @return Результат - успішно чи ні.
     */
    public boolean saveBitmap(Bitmap bitmap, File file) {

        // The stream is declared outside the try so the finally block can close it even when
        // compress throws. It stays null only if opening the file failed.
        FileOutputStream out = null;
        boolean result = false;
        try {
            out = new FileOutputStream(file.getAbsolutePath());
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The result becomes true once compress returns without throwing. A later failure in
            // close is logged but does not change it.
            result = true;
        } catch (Exception e) {
            AppLog.logError("_err", e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                AppLog.logError("_err", e.getMessage());
            }
        }

        return result;
    }

    /**
     * Записати world-файл для поточного вигляду карти.
     *
     * @param file Цільовий файл.
     * @return Результат - успішно чи ні.
     */
    public boolean writeWorldFile(File file) {

        mapView.getBoundingBox();
        final IGeoPoint northEast = projection.getNorthEast();
        final IGeoPoint southWest = projection.getSouthWest();
        // Верхній лівий кут.
        final Waypoint northWest = new Waypoint(northEast.getLatitude(), southWest.getLongitude());
        // This is the span in degrees from the west edge to the east edge. For example, an east
        // edge of 30.5 and a west edge of 30.0 give 0.5.
        final double xDistDegrees = northEast.getLongitude() - northWest.getLongitude();
        final double yDistDegrees = northWest.getLatitude() - southWest.getLatitude();
        // This is degrees per pixel: 0.5 degrees across a 1000 px wide view gives 0.0005 per
        // pixel.
        final double xCellSize = xDistDegrees / mapView.getWidth();
        final double yCellSize = yDistDegrees / mapView.getHeight();

        try (final BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // Locale.US keeps a dot as the decimal separator; in a comma-decimal locale, GIS
            // readers could not parse these lines. The six lines must stay in this fixed
            // world-file order.
            writer.write(String.format(Locale.US, "%.15f", xCellSize) + "\n"); //write x (degrees) per pixel in x direction of the map
            writer.write("0.0" + "\n"); // write rotation parameter along y axis. Not used, so set to 0.0
            writer.write("0.0" + "\n"); // write rotation parameter along x axis. Not used, so set to 0.0
            // The y step is negative because pixel rows grow downward while latitude grows upward.
            writer.write(String.format(Locale.US, "-%.15f", yCellSize) + "\n");  //write negative y (degrees) per pixel in y direction of the map
            // Eight decimals of a degree is roughly a millimetre on the ground.
            writer.write(String.format(Locale.US, "%.8f", northWest.getLongitude()) + "\n"); // write longitude of top-left corner of the map
            writer.write(String.format(Locale.US, "%.8f", northWest.getLatitude()) + "\n"); // write latitude of top-left corner of the map

            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            AppLog.logError("wld-io", e.getMessage());
        }

        return false;
    }

    /**
     * Статичний синглтон.
     */
    public static MapExporter instance;
    /**
     * Картографічний контрол, знімок якого робиться.
     */
    public MapView mapView;
    /**
     * Активність. Тут потрібна для отримання ресурсу - не більше.
     */
    public Activity activity;
    /**
     * Проекція карти.
     */
    public Projection projection;
    /**
     * Накладений вид.
     */
    public View overlayView;
    /**
     * Налаштування; від них залежить, чи малювати знак посередині.
     */
    public AppSettings settings;
    /**
     * Обсервер, який прийме експортовану карту.
     */
    public SnapshotListener listener;

    /**
     * Отримати єдиний екземпляр типу.
     *
     * @return Посилання.
     */
    public static MapExporter getInstance() {
        // The instance is created on the first call only. Later calls return the same object, so
        // state set by attach and setListener carries over between snapshots.
        if (instance == null) {
            instance = new MapExporter();
        }
        return instance;
    }

    /**
     * Приєднатися до об'єкта відображення, для отримання зображення.
     *
     * @param mapView Контрол, знімок якого треба зробити.
     * @param overlay Накладений вид.
     * @param ctx     Активність.
     * @return Цей самий екземпляр.
     */
    public MapExporter attach(MapView mapView, View overlay, FragmentActivity ctx) {
        // This replaces all state at once. The projection and settings captured here are what run,
        // drawCrosshair and writeWorldFile use, so attach must come before them.
        this.overlayView = overlay;
        this.mapView = mapView;
        this.activity = ctx;
        this.projection = mapView.getProjection();
        this.settings = new AppSettings(ctx);
        return this;
    }

    /**
     * Обсервер для виявлення готовності отримання зображення.
     */
    public interface SnapshotListener {
        /**
         * The sender is the shared instance. The call happens on whatever thread executes run.
         */
        void onSnapshotReady(MapExporter sender, Bitmap map);
    }

    /**
     * Встановити прийомач даних.
     *
     * @param listener Посилання.
     * @return Той самий обʼєкт, для зачеплення.
     */
    public MapExporter setListener(SnapshotListener listener) {
        // With a null listener, run still renders the bitmap but hands it to no one.
        this.listener = listener;
        return this;
    }

    /**
     * Намалювати напівпрозорий знак посередині канви.
     *
     * @param canvas Канва, до якої малюватимемо.
     */
    public final void drawCrosshair(Canvas canvas) {
        // The mark is a square whose side equals the shorter view side. For 1080x1920: rad 540,
        // bounds (0,420)-(1080,1500). Alpha 38 of 255 is about 15% opacity.
        Drawable d = ContextCompat.getDrawable(activity, Menus.crosshair);
        int w = projection.getWidth();
        int h = projection.getHeight();
        int cX = w / 2;
        int cY = h / 2;
        int rad = Math.min(w, h) / 2;
        d.setBounds(cX - rad, cY - rad, cX + rad, cY + rad);
        d.setAlpha(38);
        d.draw(canvas);
    }

    /**
     * Добрати позицію об'єкта з виноскою, і домалювати над ним текст виноски, якщо вона відкрита.
     * @param overlay Накладюваний об'єкт.
     * @param canvas Канва.
     * @param projection Проекція базової карти.
     */
    public final void drawLabel(Overlay overlay, Canvas canvas, Projection projection) {
        // A label is drawn only for an open bubble on one of these three overlay types. Any other
        // overlay leaves label null and nothing is drawn.
        String label = null;
        TextView textView = null;
        int position_x = 0;
        int position_y = 0;
        if (overlay instanceof Marker) {
            Marker mapPoint = (Marker) overlay;
            // The cast expects a BubbleInfoWindow; an info window of another type throws
            // ClassCastException.
            BubbleInfoWindow bubble = (BubbleInfoWindow) mapPoint.getInfoWindow();
            if (bubble != null && bubble.isOpen()) {
                label = bubble.getText();
                textView = bubble.getTextView();
                Point pt = mapPoint.getScreenPoint();
                // The text anchor is moved left by half the icon width and up by the full icon
                // height. A 48x48 icon at (200,300) gives (176,252).
                position_x = pt.x - Math.round(mapPoint.getIcon().getIntrinsicWidth() * 0.5f);
                position_y = pt.y - Math.round(mapPoint.getIcon().getIntrinsicHeight() * 1f);
            }
        } else if (overlay instanceof OverlayItem) {
            OverlayItem line = (OverlayItem) overlay;
            BubbleInfoWindow bubble = (BubbleInfoWindow) line.getInfoWindow();
            if (bubble != null && bubble.isOpen()) {
                label = bubble.getText();
                textView = bubble.getTextView();
                GeoPoint pt = line.getInfoWindowLocation();
                Point point = new Point();
                projection.toPixels(pt, point);
                position_x = (int) (point.x - 0.5f);
                position_y = (int) (point.y - 1f);
            }
        } else if (overlay instanceof MapPolygon) {
            MapPolygon polygon = (MapPolygon) overlay;
            BubbleInfoWindow bubble = (BubbleInfoWindow) polygon.getInfoWindow();
            if (bubble != null && bubble.isOpen()) {
                label = bubble.getText();
                textView = bubble.getTextView();
                GeoPoint pt = polygon.getInfoWindowLocation();
                Point point = new Point();
                projection.toPixels(pt, point);
                position_x = (int) (point.x - 0.5f);
                position_y = (int) (point.y - 1f);
            }
        }
        if (label != null && textView != null) {
            // The bubble's own text paint is used, so font size and colour match the on-screen
            // bubble.
            canvas.drawText(label, position_x, position_y, textView.getPaint());
        }
    }

    /**
     * Намалювати карту з накладками у бітмап і передати його слухачеві.
     */
    @Override
    public void run() {
        // The bitmap takes the view size at 4 bytes per pixel; 1080x1920 is about 8.3 MB. A zero
        // width or height makes createBitmap throw.
        Bitmap myBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        // Основа - колір фону на увесь екран.
        canvas.drawColor(Color.WHITE);
        // Плитки основи карти.
        mapView.getOverlayManager().getTilesOverlay().draw(canvas, projection);
        // Drawing order sets stacking: background, then tiles, then overlays in list order. Each
        // overlay's label is drawn right after it, so later overlays can cover earlier labels.
        for (Overlay overlay : mapView.getOverlayManager().overlays()) {
            if (overlay != null && overlay.isEnabled()) {
                // Без тіні.
                overlay.draw(canvas, mapView, false);
                drawLabel(overlay, canvas,  projection);
            }
        }
        // The crosshair is drawn only when the scale bar setting is off.
        if (!settings.isScaleBarEnabled()) {
            drawCrosshair(canvas);
        }
        CopyrightOverlay copyright = new CopyrightOverlay(mapView.getContext());
        StringBuilder note = new StringBuilder();
        note.append("© ")
                .append(Calendar.getInstance().get(Calendar.YEAR))
                .append(" ")
                .append(mapView.getContext().getString(StringIds.copyright));
        copyright.setText(note.toString());
        copyright.setBold(true);
        copyright.setTextColor(Color.GREEN);
        copyright.setShadowColor(Color.BLACK);
        copyright.setShadowEnabled(true);
        copyright.draw(canvas, projection);
        if (this.listener != null) {
            this.listener.onSnapshotReady(instance, myBitmap);
        }
    }
}
