/*
 * Shows a banner ad below the main content only when enough height is left for it. The content and
 * ad views must be set before the first measure pass, and minAdHeight is 0 until it is set.
 */
package com.braravex.degrees2utm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import app.prefs.AppUtils;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class BannerFrameLayout extends FrameLayout {

    public View mainContentView;
    public AdView adView;
    public int minAdHeight;

    public BannerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getMainContentView() {
        return mainContentView;
    }

    public void setMainContentView(View view) {
        this.mainContentView = view;
    }

    public void setBannerAdView(AdView view) {
        this.adView = view;
    }

    public void setMinAdHeight(int heightPixels) {
        this.minAdHeight = heightPixels;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Find space for the ad
        int bottom = mainContentView.getBottom();
        // Uses the content's bottom from its last layout; with a measured height of 1000 px, a
        // bottom of 880 and minAdHeight 100, 120 px remain, so the ad is shown exactly 100 px
        // tall, while a bottom of 950 leaves 50 and hides it.
        int remainingSpace = getMeasuredHeight() - bottom;
        if ((remainingSpace) >= minAdHeight) {
            adView.setVisibility(VISIBLE);
            adView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minAdHeight, MeasureSpec.EXACTLY));
        } else {
            adView.setVisibility(GONE);
        }
    }
}
