/*
 * EditText drawn without a box: it has a transparent background, white text and a gray underline
 * along the bottom padding. The hint is drawn as a small label above the text while the field is
 * focused or holds text. A focus listener and a text watcher keep the focused and textEntered
 * flags current, and onDraw reads both to decide whether to paint the label.
 */
package com.selvotra.core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import app.resources.Colors;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {
    public CharSequence hint;
    public Paint hintPaint;
    public Paint linePaint;
    public boolean textEntered = false;
    public boolean focused;

    public static void setFocusedState(CustomEditText customEditText, boolean hasFocus) {
        customEditText.focused = hasFocus;
    }

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before init; the one-argument constructor leaves hint null, so no label is drawn
        // until setHint(String) is called.
        hint = getHint();
        init();
    }

    public final void init() {

        final ShapeDrawable background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(Color.TRANSPARENT);
        final int leftPadding = getPaddingLeft();
        final int topPadding = getPaddingTop();
        final int rightPadding = getPaddingRight();
        final int bottomPadding = getPaddingBottom();
        // The extra 20 px of top padding makes room for the label drawn 17 px above the padded
        // top; with an original top padding of 10, text starts at 30 and the label baseline sits
        // at 13.
        setPadding(leftPadding, topPadding + 20, rightPadding, bottomPadding);
        setBackground(background);
        setTextColor(Color.WHITE);

        hintPaint = new Paint();
        hintPaint.setAntiAlias(true);
        hintPaint.setColor(getResources().getColor(Colors.hintColor));
        // Paint text size is in pixels, so the label does not scale with screen density.
        float hintTextSize = 18f;
        hintPaint.setTextSize(hintTextSize);

        linePaint = new Paint();
        linePaint.setColor(Color.GRAY);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);

        // Replacing this listener from outside would stop the label from following focus.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setFocusedState(CustomEditText.this, hasFocus);
                // Forces a redraw so the label appears or disappears with focus.
                invalidate();
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && !textEntered) {
                    textEntered = true;
                } else if (s.length() == 0 && textEntered) {
                    textEntered = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The underline runs across the content width at a height equal to the view height minus
        // the bottom padding.
        canvas.drawLine(
                getPaddingLeft(),
                getHeight() - getPaddingBottom(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom(),
                linePaint
        );

        // The hint floats above the text while focused or once text is entered.
        if (textEntered || focused) {
            if (hint != null) {
                final float xPos = getPaddingLeft();
                final float yPos = getPaddingTop() - 17;
                canvas.drawText(hint.toString(), xPos, yPos, hintPaint);
            }
        }
    }

    /**
     * Only this String overload updates the label field; a hint set through setHint(CharSequence)
     * or a resource id is not picked up by onDraw.
     */
    public void setHint(String hint) {
        super.setHint(hint);
        invalidate();
        this.hint = hint;
    }
}
