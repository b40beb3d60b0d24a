// Stand-in for AChartEngine (not served here): SimpleSeriesRenderer, the colour of one series.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

    private int mColor = 0xff0000ff;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
