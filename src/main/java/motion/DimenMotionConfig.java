/*
 * Adds start and end offsets to MotionConfig, read from dimension resources as pixel values scaled
 * for the display.
 */
package motion;

import android.content.res.Resources;
import android.view.View;

import t4.DimenRes;

public class DimenMotionConfig extends MotionConfig {
    public final float endOffset;
    public final float startOffset;

    public DimenMotionConfig(View view) {
        super(view);
        Resources resources = view.getResources();
        this.startOffset = resources.getDimension(DimenRes.startOffset);
        this.endOffset = resources.getDimension(DimenRes.endOffset);
    }
}
