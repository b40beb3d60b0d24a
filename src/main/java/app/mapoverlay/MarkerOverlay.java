/*
 * Draws a pair of marker bubbles, a primary and a secondary, at screen positions derived from
 * alignment, anchor and margin settings, and tests taps against those same positions. All four
 * bubble bitmaps are built on the first getBitmap call; each is an icon drawn over a rounded
 * translucent square, with a default and an alternate variant for each role. size, taken from the
 * bitmap width, and the margins from updateOffsets feed computeX and computeY, which
 * getAnchorCoord then adjusts per role, so drawing and hitTest agree. With offsetEnabled the two
 * bubbles sit side by side; otherwise they stack vertically.
 */
package app.mapoverlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;

import app.prefs.AppUtils;
import app.resources.Dimens;
import app.resources.Drawables;

import org.osmdroid.views.MapView;

public class MarkerOverlay {

    /**
     * Edge length in pixels of one square bubble. It stays zero until the first bitmap is created.
     */
    public int size;
    public final MapView mapView;
    public Paint paint;
    public final Point scratchPoint = new Point();

    public enum HorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT;

        public static HorizontalAlignment[] allValues() {
            return new HorizontalAlignment[]{LEFT, CENTER, RIGHT};
        }
    }

    public HorizontalAlignment horizontalAlign;

    public enum VerticalAlignment {
        TOP,
        CENTER,
        BOTTOM;

        public static VerticalAlignment[] allValues() {
            return new VerticalAlignment[]{TOP, CENTER, BOTTOM};
        }
    }

    public VerticalAlignment verticalAlign;

    /**
     * anchorX scales the four edge margins in updateOffsets. anchorY scales the gap between the
     * two bubbles, which is anchorY times size.
     */
    public float anchorX, anchorY;
    public boolean offsetEnabled;
    public Bitmap primaryBitmap, primaryAltBitmap, secondaryBitmap, secondaryAltBitmap;

    public MarkerOverlay(MapView mv) {
        mapView = mv;
        // Defaults are side-by-side bubbles, centered horizontally and placed at the bottom.
        setAlignment(true, HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
        setAnchor(0.5f, 0.5f);
    }

    public void draw(Canvas c, float alpha, boolean isDefaultPrimary, boolean isDefaultSecondary) {

        // Zero alpha returns before any bitmap is built.
        if (alpha == 0.0f) return; //nothing to do

        //apply alpha to markers
        Paint paintToUse = null;
        // Full opacity draws with a null paint. Other values map 0..1 onto 0..255, so 0.5 gives
        // (int) 127.5, which is 127.
        if (alpha != 1.0f) {
            if (paint == null)
                paint = new Paint();
            paint.setAlpha((int) (alpha * 255));
            paintToUse = paint;
        }

        //primary bitmap drawing starts
        Bitmap primaryBitmapToDraw = getBitmap(true, isDefaultPrimary);
        float xP = getAnchorCoord(true, true);
        float yP = getAnchorCoord(true, false);
        c.drawBitmap(primaryBitmapToDraw, xP, yP, paintToUse);
        //primary bitmap drawing ends

        //secondary bitmap drawing starts
        Bitmap secondaryBitmapToDraw = getBitmap(false, isDefaultSecondary);
        float xS = getAnchorCoord(false, true);
        float yS = getAnchorCoord(false, false);
        c.drawBitmap(secondaryBitmapToDraw, xS, yS, paintToUse);
    }

    public final Bitmap getBitmap(boolean forPrimary, boolean isDefault) {
        // primaryBitmap doubles as the built flag. Each createBubble(isDefault, forPrimary) call
        // lines up with the setBitmaps parameter order.
        if (primaryBitmap == null)
            setBitmaps(
                    createBubble(true, true),
                    createBubble(false, true),
                    createBubble(true, false),
                    createBubble(false, false)
            );

        if (forPrimary) {
            if (isDefault)
                return primaryBitmap;
            else
                return primaryAltBitmap;
        } else {
            if (isDefault)
                return secondaryBitmap;
            else
                return secondaryAltBitmap;
        }
    }

    public final float computeX(int screenWidth) {
        float xAnchor;
        switch (horizontalAlign) {
            case LEFT:
                xAnchor = xLeft;
                break;
            case CENTER:
                // Example with offset, width 1080, size 48 and anchorY 0.5: the gap is 24, so x =
                // 540 - (48 + 12) = 480. The secondary bubble spans 480..528 and the primary
                // 552..600, which centers the pair on 540.
                xAnchor = screenWidth / 2f - (offsetEnabled ? size + anchorY * size / 2f : size / 2f);
                break;
            case RIGHT:
                // With offset, the primary bubble then ends exactly xRight pixels from the right
                // edge.
                xAnchor = screenWidth - xRight - size - (offsetEnabled ? size + anchorY * size : 0);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return xAnchor;
    }

    public final float computeY(int screenHeight) {
        float yAnchor;
        switch (verticalAlign) {
            case TOP:
                yAnchor = yTop;
                break;
            case CENTER:
                // Example without offset, height 1920, size 48 and anchorY 0.5: y = 960 - 60 =
                // 900, and the secondary bubble sits at 972. The stack spans 900..1020, centered
                // on 960.
                yAnchor = screenHeight / 2f - (offsetEnabled ? size / 2f : size + anchorY * size / 2f);
                break;
            case BOTTOM:
                // Without offset, the lower, secondary bubble ends exactly yBottom pixels above
                // the bottom edge.
                yAnchor = screenHeight - yBottom - size - (offsetEnabled ? 0 : size + anchorY * size);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return yAnchor;
    }

    public Bitmap createIcon(boolean isDefault) {
        // The icon is square, and its edge is a dimension resource value in pixels, truncated to
        // int.
        int iconSize = (int) mapView.getContext().getResources().getDimension(Dimens.markerIconSize);
        Bitmap defaultIconBitmap = AppUtils.drawableToBitmapSized(
                mapView.getResources().getDrawable(Drawables.markerIcon),
                iconSize, iconSize);
        Bitmap alternateIconBitmap = AppUtils.drawableToBitmapSized(
                mapView.getResources().getDrawable(Drawables.markerIconAlternate),
                iconSize, iconSize);

        return isDefault ? defaultIconBitmap : alternateIconBitmap;
    }

    /**
     * When offsetEnabled, the primary bubble shifts right by size plus the gap. When it is off,
     * the secondary bubble shifts down by the same amount.
     */
    public final float getAnchorCoord(boolean forPrimary, boolean isXCoord) {
        float coord;
        if (isXCoord) {
            coord = computeX(mapView.getWidth());
            if (offsetEnabled) {
                if (forPrimary)
                    coord += size + anchorY * size;
            }
        } else {
            coord = computeY(mapView.getHeight());
            if (!offsetEnabled) {
                if (!forPrimary)
                    coord += size + anchorY * size;
            }
        }
        return coord;
    }

    /**
     * Edge margins used by LEFT, TOP, RIGHT and BOTTOM alignment, each equal to its base value
     * plus anchorX times size. With base 0, anchorX 0.5 and size 48, every margin is 24.
     */
    public float xLeft, yTop, xRight, yBottom;
    public float baseLeft, baseTop, baseRight, baseBottom;

    /**
     * Sets size from the icon and refreshes the margins as a side effect. The fill is white for
     * primary and light gray for secondary, at alpha 204 of 255, and the icon is drawn at the
     * top-left corner.
     */
    public Bitmap createBubble(boolean isDefault, boolean forPrimary) {

        Bitmap iconBitmap = createIcon(isDefault);
        size = iconBitmap.getWidth();
        updateOffsets();

        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Paint bubblePaint = new Paint();
        bubblePaint.setColor(forPrimary ? Color.WHITE : Color.LTGRAY);
        bubblePaint.setStyle(Paint.Style.FILL);
        bubblePaint.setAlpha(204);

        // The float drawRoundRect overload needs API 21, so older versions draw the same rounded
        // rectangle through a Path.
        if (Build.VERSION.SDK_INT >= 21) {
            c.drawRoundRect(0, 0, size - 1, size - 1,
                    8, 8, bubblePaint);
        } else {
            Path path = new Path();
            path.addRoundRect(new RectF(0, 0, size - 1, size - 1),
                    8, 8, Path.Direction.CW);
            c.drawPath(path, bubblePaint);
        }

        c.drawBitmap(iconBitmap, 0, 0, null);

        return b;
    }

    public final boolean hitTest(int x, int y, boolean forPrimary) {
        return isWithin(forPrimary, true, x) && isWithin(forPrimary, false, y);
    }

    /**
     * Only the finger-up event counts. isDefault is passed on as hitTest's forPrimary flag.
     */
    public boolean onTap(MotionEvent e, boolean isDefault) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            return hitTest((int) e.getX(), (int) e.getY(), isDefault);
        }
        return false;
    }

    public final boolean isWithin(boolean forPrimary, boolean isXCoord, float touchPoint) {
        float anchor = getAnchorCoord(forPrimary, isXCoord);
        // Both ends are inclusive: with anchor 480 and size 48, touches from 480 through 528 hit.
        return touchPoint >= anchor && touchPoint <= anchor + size;
    }

    public final void updateOffsets() {
        xLeft = baseLeft + anchorX * size;
        yTop = baseTop + anchorX * size;
        xRight = baseRight + anchorX * size;
        yBottom = baseBottom + anchorX * size;
    }

    public void setBitmaps(
            Bitmap defaultPrimary,
            Bitmap alternatePrimary,
            Bitmap defaultSecondary,
            Bitmap alternateSecondary) {
        this.primaryBitmap = defaultPrimary;
        this.primaryAltBitmap = alternatePrimary;
        this.secondaryBitmap = defaultSecondary;
        this.secondaryAltBitmap = alternateSecondary;
        // size follows the default primary bitmap's width and serves as the edge of all four
        // bubbles in layout and hit tests.
        size = primaryBitmap.getWidth();
        updateOffsets();
    }

    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        // Called from the constructor while size is still 0, so the margins equal their base
        // values until bitmaps exist.
        updateOffsets();
    }

    /**
     * Only stores the choices. Positions are computed at draw and tap time, so nothing needs
     * refreshing here.
     */
    public void setAlignment(boolean preferOffset, HorizontalAlignment hAlign, VerticalAlignment vAlign) {
        this.offsetEnabled = preferOffset;
        horizontalAlign = hAlign;
        verticalAlign = vAlign;
    }

}
