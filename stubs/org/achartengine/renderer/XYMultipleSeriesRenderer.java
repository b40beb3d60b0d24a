// Stand-in for AChartEngine (not served here): XYMultipleSeriesRenderer, axes, titles and ranges of an XY chart.
package org.achartengine.renderer;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private String mXTitle = "";
    private String mYTitle = "";
    private float mAxisTitleTextSize = 12;
    private double mMinX = Double.MAX_VALUE;
    private double mMaxX = -Double.MAX_VALUE;
    private double mMinY = Double.MAX_VALUE;
    private double mMaxY = -Double.MAX_VALUE;
    /**
     * Point size and the Y label angle and padding are only stored and never read, while
     * AChartEngine applies them when it draws points and Y labels.
     */
    private float mPointSize = 3;
    private float mYLabelsAngle = 0;
    private float mYLabelsPadding = 0;

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getYTitle() {
        return mYTitle;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        mAxisTitleTextSize = textSize;
    }

    public double getXAxisMin() {
        return mMinX;
    }

    public void setXAxisMin(double min) {
        mMinX = min;
    }

    public boolean isMinXSet() {
        return mMinX != Double.MAX_VALUE;
    }

    public double getXAxisMax() {
        return mMaxX;
    }

    public void setXAxisMax(double max) {
        mMaxX = max;
    }

    public boolean isMaxXSet() {
        return mMaxX != -Double.MAX_VALUE;
    }

    public double getYAxisMin() {
        return mMinY;
    }

    public void setYAxisMin(double min) {
        mMinY = min;
    }

    public boolean isMinYSet() {
        return mMinY != Double.MAX_VALUE;
    }

    public double getYAxisMax() {
        return mMaxY;
    }

    public void setYAxisMax(double max) {
        mMaxY = max;
    }

    public boolean isMaxYSet() {
        return mMaxY != -Double.MAX_VALUE;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public void setYLabelsAngle(float angle) {
        mYLabelsAngle = angle;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }
}
