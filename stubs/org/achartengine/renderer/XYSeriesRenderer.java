// Stand-in for AChartEngine (not served here): XYSeriesRenderer, line width and fills of one series.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float mLineWidth = 1;
    private final List<FillOutsideLine> mFillBelowLine = new ArrayList<>();

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        mFillBelowLine.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return mFillBelowLine.toArray(new FillOutsideLine[0]);
    }

    /**
     * A filled area between the series line and the chart bounds.
     */
    public static class FillOutsideLine {

        /**
         * Only BOUNDS_ALL is defined here, while AChartEngine's enum also has NONE, BOUNDS_BELOW,
         * BOUNDS_ABOVE, BELOW and ABOVE.
         */
        public enum Type {
            BOUNDS_ALL
        }

        private final Type mType;
        private int mColor = 0x7d0000ff;

        public FillOutsideLine(Type type) {
            mType = type;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }
    }
}
