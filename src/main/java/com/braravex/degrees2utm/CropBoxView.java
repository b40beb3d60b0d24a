/*
 * Draws a movable, resizable crop rectangle as a gray border with four white square handles, and
 * turns touch gestures into changes to that rectangle. On touch-down, a hit test picks a drag
 * mode: one of four corners, the whole box, or none. Each move past a small threshold applies that
 * mode through dragTo and redraws, and lifting the finger clears the mode. The rectangle lives in
 * cropRect and is changed in place. The same Rect goes to the listener on every applied move, and
 * once more when a drag that really moved ends.
 */
package com.braravex.degrees2utm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class CropBoxView extends View {
    public Paint paint;
    public Rect cropRect;
    /**
     * Set in init to the most recently constructed view, so it refers to whichever instance was
     * created last.
     */
    public static CropBoxView lastInstance = null;
    /**
     * Half the side of each handle square: drawHandle extends handleSize on each side of its
     * centre, so a handle is 40 px across.
     */
    public final int handleSize = 20;   // size of corner handles
    public final int strokeWidth = 2;
    public final int handleStrokeWidth = 2;
    public final int borderColor = Color.GRAY;
    public final int handleColor = Color.WHITE;

    /**
     * -1 means no drag in progress; 1 to 4 are the corner handles in the order hitTestMode tests
     * them, and 5 moves the whole box.
     */
    public int dragMode = -1;
    /**
     * Anchor for whole-box moves, set by hitTestMode on touch-down and reset to 0 on lift; dragTo
     * treats 0 as no anchor.
     */
    public int lastX, lastY;
    public CropBoxListener listener;
    public int touchSlop;
    public boolean dragged;
    /**
     * Point at which a move was last applied; the slop test measures from here, so small steps add
     * up until they cross the threshold.
     */
    public float lastTouchX, lastTouchY;
    public CropBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        lastInstance = this;
        // Initial crop rectangle
        cropRect = new Rect(100, 100, 400, 400);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        ViewConfiguration.get(getContext());
        // Fixed at 3 px; a move counts only once x or y has changed by at least this much since
        // lastTouchX/lastTouchY.
        touchSlop = 3;               // px movement before we assume drag
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 1. Draw main rectangle border
        drawBorder(canvas);

        // 2. Draw handles
        drawHandles(canvas);
    }

    public final void drawBorder(Canvas canvas) {
        paint.setColor(borderColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(cropRect, paint);
    }

    /**
     * Each handle centre sits handleSize inside its corner, so the square runs from the corner
     * inward for 2 * handleSize; with the initial box (100,100,400,400) the top-left handle covers
     * 100 to 140 on both axes.
     */
    public final void drawHandles(Canvas canvas) {
        paint.setColor(handleColor);
        // The shared paint still holds the border settings, so colour and width must be reset
        // before the handles are drawn.
        paint.setStrokeWidth(handleStrokeWidth);

        // Top-left corner
        drawHandle(canvas, cropRect.left + handleSize, cropRect.top + handleSize);

        // Bottom-left corner
        drawHandle(canvas, cropRect.left + handleSize, cropRect.bottom - handleSize);

        // Top-right corner
        drawHandle(canvas, cropRect.right - handleSize, cropRect.top + handleSize);

        // Bottom-right corner
        drawHandle(canvas, cropRect.right - handleSize, cropRect.bottom - handleSize);
    }

    public final void drawHandle(Canvas canvas, int x, int y) {
        // Draw a small square centered at (x, y)
        canvas.drawRect(
                x - handleSize,
                y - handleSize,
                x + handleSize,
                y + handleSize,
                paint
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when nothing is hit lets touches outside the box fall through to
                // super.onTouchEvent, and Android then stops sending the rest of that gesture to
                // this view.
                dragMode = hitTestMode(x, y);
                handled = dragMode != -1;
                if (handled) {
                    lastTouchX = x;
                    lastTouchY = y;
                    dragged = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragMode != -1) {
                    float dx = Math.abs(x - lastTouchX);
                    float dy = Math.abs(y - lastTouchY);
                    // Both axes must stay under the slop for the move to be ignored. Example: down
                    // at x=100, a move to 102 is dropped, then 103 gives dx=3 and is applied.
                    if (dx < touchSlop && dy < touchSlop) {
                        // Movement below the touch slop is ignored
                        break;
                    }
                    dragged = true;         // Cross threshold: it is a drag
                    dragTo(x, y);           // Apply resize/drag
                    invalidate();
                    lastTouchX = x;
                    lastTouchY = y;
                    handled = true;
                    if (listener != null)
                        listener.onCropChanged(cropRect);           // Notify the listener
                }
                break;

            case MotionEvent.ACTION_UP:
                // The finger lifts: a drag that moved the rectangle reports its final state
                if (dragMode != -1 && dragged && listener != null)
                    listener.onCropFinished(cropRect);
                // Reset after the finish check so the next gesture starts with no mode and no move
                // anchor.
                dragMode = -1;
                lastX = 0;
                lastY = 0;
                handled = true;
                break;
        }

        return handled || super.onTouchEvent(event);
    }

    /**
     * Rect.contains excludes the right and bottom edges, so a point exactly at handleX +
     * handleSize misses.
     */
    public final boolean isPointInHandle(int x, int y, int handleX, int handleY) {
        Rect handle = new Rect(
                handleX - handleSize,
                handleY - handleSize,
                handleX + handleSize,
                handleY + handleSize
        );
        return handle.contains(x, y);
    }

    /**
     * Corners are tested before the body because every handle lies inside cropRect; testing the
     * body first would turn each handle touch into a move. Where handles overlap on a small box,
     * the first match wins, top-left first.
     */
    public final int hitTestMode(int x, int y) {
        if (isPointInHandle(x, y, cropRect.left + handleSize, cropRect.top + handleSize)) {
            return 1; // top-left handle
        }
        if (isPointInHandle(x, y, cropRect.left + handleSize, cropRect.bottom - handleSize)) {
            return 2; // bottom-left handle
        }
        if (isPointInHandle(x, y, cropRect.right - handleSize, cropRect.top + handleSize)) {
            return 3; // top-right handle
        }
        if (isPointInHandle(x, y, cropRect.right - handleSize, cropRect.bottom - handleSize)) {
            return 4; // bottom-right handle
        }
        if (cropRect.contains(x, y)) {
            // Recorded only for the move mode, as the origin of the first offset in dragTo.
            lastX = x;
            lastY = y;
            return 5; // move whole rectangle
        }
        return -1; // nothing hit
    }

    /**
     * Apply a drag to the crop rectangle according to the current drag mode.
     */
    public final void dragTo(int x, int y) {
        // Each corner case puts that corner exactly at the finger, but only while it stays
        // strictly on its own side of the opposite edges. For example, with right=400 a top-left
        // drag to x=450 is ignored entirely, including its y.
        switch (dragMode) {
            case 5: // move whole rectangle
                // only if we have previous touch coords
                if (lastX != 0 && lastY != 0) {
                    int dx = x - lastX;
                    int dy = y - lastY;

                    // Example: anchor (200,200) and finger at (210,195) shift the box by (10,-5),
                    // then the anchor moves to the finger.
                    cropRect.offset(dx, dy);
                    lastX = x;
                    lastY = y;
                }
                break;

            case 1: // top-left handle
                // prevent top-left going beyond bottom-right
                if (x < cropRect.right && y < cropRect.bottom) {
                    cropRect.left = x;
                    cropRect.top = y;
                }
                break;

            case 2: // bottom-left handle
                if (x < cropRect.right && y > cropRect.top) {
                    cropRect.left = x;
                    cropRect.bottom = y;
                }
                break;

            case 3: // top-right handle
                if (x > cropRect.left && y < cropRect.bottom) {
                    cropRect.right = x;
                    cropRect.top = y;
                }
                break;

            case 4: // bottom-right handle
                // prevent bottom-right going above or left of top-left
                if (x > cropRect.left && y > cropRect.top) {
                    cropRect.right = x;
                    cropRect.bottom = y;
                }
                break;
        }
    }
    /**
     * Both callbacks receive the live cropRect rather than a copy, so a listener that keeps it
     * sees later drags.
     */
    public interface CropBoxListener {
        void onCropChanged(Rect cropRect);
        void onCropFinished(Rect cropRect);
    }

    public void setCropBoxListener(CropBoxListener listener) {
        this.listener = listener;
    }


}
