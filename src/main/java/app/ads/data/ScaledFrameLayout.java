/*
 * FrameLayout that only stores the requested image scale type in a public field; nothing here
 * applies that value, and any media content passed in is ignored.
 */
package app.ads.data;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ScaledFrameLayout extends FrameLayout {
    public ImageView.ScaleType scaleType;

    public ScaledFrameLayout(Context context) {
        super(context);
    }

    public void setMediaContent(media.MediaContent mediaContent) {
        // no-op
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}
