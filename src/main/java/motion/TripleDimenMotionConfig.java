/*
 * Like DimenMotionConfig, but reads three offsets (start, middle and end) as pixel dimensions from
 * the view's resources.
 */
package motion;

import android.content.res.Resources;
import android.view.View;

import t4.DimenRes;

public class TripleDimenMotionConfig extends MotionConfig {

  public final float endOffset;
  public final float middleOffset;
  public final float startOffset;

  public TripleDimenMotionConfig(View view) {
    super(view);
    Resources resources = view.getResources();
    this.startOffset = resources.getDimension(DimenRes.tripleStartOffset);
    this.middleOffset = resources.getDimension(DimenRes.tripleMiddleOffset);
    this.endOffset = resources.getDimension(DimenRes.tripleEndOffset);
  }
}
