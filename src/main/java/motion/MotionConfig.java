/*
 * Holds motion settings for one view, resolved from its context's theme once, at construction: an
 * easing interpolator and long, medium and short durations. Each value is read through
 * MotionResolver together with a built-in default, and subclasses add offsets.
 */
package motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import q0.PathInterpolatorFactory;
import t4.MotionAttr;

public abstract class MotionConfig {

    public final int durationLong;
    public final int durationMedium;
    public final int durationShort;

    public final TimeInterpolator interpolator;
    public final View view;

    public MotionConfig(View view) {
        this.view = view;
        Context context = view.getContext();
        this.interpolator =
                MotionResolver.getInterpolator(
                        context, MotionAttr.easing, PathInterpolatorFactory.create(0.0F, 0.0F, 0.0F, 1.0F));

        this.durationLong = MotionResolver.getInt(context, MotionAttr.durationLong, 300);
        this.durationMedium = MotionResolver.getInt(context, MotionAttr.durationMedium, 150);
        this.durationShort = MotionResolver.getInt(context, MotionAttr.durationShort, 100);
    }
}
