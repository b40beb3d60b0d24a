// Stand-in for AChartEngine (not served here): XYSeries, the (x, y) values of one chart series.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String mTitle;
    private final List<double[]> mXY = new ArrayList<>();
    private double mMinX = Double.MAX_VALUE;
    private double mMaxX = -Double.MAX_VALUE;
    private double mMinY = Double.MAX_VALUE;
    private double mMaxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        mTitle = title;
    }

    /**
     * Points stay in the order they were added and a repeated x is kept as is; AChartEngine's
     * series keeps its points sorted by x and shifts a repeated x slightly.
     */
    public synchronized void add(double x, double y) {
        mXY.add(new double[]{x, y});
        mMinX = Math.min(mMinX, x);
        mMaxX = Math.max(mMaxX, x);
        mMinY = Math.min(mMinY, y);
        mMaxY = Math.max(mMaxY, y);
    }

    public String getTitle() {
        return mTitle;
    }

    public synchronized double getX(int index) {
        return mXY.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mXY.get(index)[1];
    }

    public synchronized int getItemCount() {
        return mXY.size();
    }

    public double getMinX() {
        return mMinX;
    }

    public double getMinY() {
        return mMinY;
    }

    public double getMaxX() {
        return mMaxX;
    }

    public double getMaxY() {
        return mMaxY;
    }
}
