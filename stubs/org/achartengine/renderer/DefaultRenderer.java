// Stand-in for AChartEngine (not served here): DefaultRenderer, the settings shared by all charts.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private int mAxesColor = 0xffaaaaaa;
    private int mLabelsColor = 0xffaaaaaa;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    /**
     * The pan, legend and zoom settings and the legend text size are only stored and never read,
     * so they change nothing, while in AChartEngine they turn on touch panning, zooming, zoom
     * buttons and the legend.
     */
    private boolean mPanEnabled = true;
    private boolean mShowLegend = true;
    private boolean mZoomButtonsVisible = false;
    private boolean mZoomEnabled = true;
    private boolean mShowGrid = false;
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float textSize) {
        mChartTitleTextSize = textSize;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    /**
     * Margins in pixels: top, left, bottom, right.
     */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }
}
