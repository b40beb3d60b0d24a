// Stand-in for AChartEngine (not served here): GraphicalView, a View drawing the series it is given as plain polylines.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;

/**
 * Draws the chart title, the axes with their titles and end values, an optional grid, and for
 * each series its line (and the fills added to its renderer) inside the renderer's margins. Axis
 * ranges not set on the renderer come from the series.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * No legend is drawn even when the renderer's legend is on, and the view handles no touch, so
     * pan and zoom do nothing here, unlike AChartEngine, which draws the legend and pans and zooms
     * on touch.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = mRenderer.getMargins();
        float left = margins[1];
        float top = margins[0] + mRenderer.getChartTitleTextSize();
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2] - mRenderer.getAxisTitleTextSize();
        if (right <= left || bottom <= top) {
            return;
        }

        double minX = mRenderer.getXAxisMin(), maxX = mRenderer.getXAxisMax();
        double minY = mRenderer.getYAxisMin(), maxY = mRenderer.getYAxisMax();
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            if (!mRenderer.isMinXSet()) minX = Math.min(minX, series.getMinX());
            if (!mRenderer.isMaxXSet()) maxX = Math.max(maxX, series.getMaxX());
            if (!mRenderer.isMinYSet()) minY = Math.min(minY, series.getMinY());
            if (!mRenderer.isMaxYSet()) maxY = Math.max(maxY, series.getMaxY());
        }
        // a flat or missing series still gets a drawable range
        if (!(maxX > minX)) { minX -= 1; maxX = minX + 2; }
        if (!(maxY > minY)) { minY -= 1; maxY = minY + 2; }

        // chart title
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mRenderer.getChartTitleTextSize());
        canvas.drawText(mRenderer.getChartTitle(), getWidth() / 2f, margins[0] + mRenderer.getChartTitleTextSize() * 0.8f, mPaint);

        // grid
        if (mRenderer.isShowGrid()) {
            mPaint.setColor(Color.argb(60, Color.red(mRenderer.getAxesColor()), Color.green(mRenderer.getAxesColor()),
                    Color.blue(mRenderer.getAxesColor())));
            mPaint.setStrokeWidth(1);
            // Always four evenly spaced inner lines each way, where AChartEngine draws grid lines
            // at its axis label positions.
            for (int i = 1; i < 5; i++) {
                float gx = left + (right - left) * i / 5f;
                float gy = top + (bottom - top) * i / 5f;
                canvas.drawLine(gx, top, gx, bottom, mPaint);
                canvas.drawLine(left, gy, right, gy, mPaint);
            }
        }

        // series: fills first, then the lines
        for (int s = 0; s < mDataset.getSeriesCount() && s < mRenderer.getSeriesRendererCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            int count = series.getItemCount();
            if (count == 0) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                float px = (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
                float py = (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
                if (i == 0) line.moveTo(px, py);
                else line.lineTo(px, py);
            }
            float lineWidth = 1;
            if (seriesRenderer instanceof XYSeriesRenderer) {
                XYSeriesRenderer xyRenderer = (XYSeriesRenderer) seriesRenderer;
                lineWidth = Math.max(1, xyRenderer.getLineWidth());
                for (XYSeriesRenderer.FillOutsideLine fill : xyRenderer.getFillOutsideLine()) {
                    Path area = new Path(line);
                    area.lineTo((float) (left + (series.getX(count - 1) - minX) / (maxX - minX) * (right - left)), bottom);
                    area.lineTo((float) (left + (series.getX(0) - minX) / (maxX - minX) * (right - left)), bottom);
                    area.close();
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(fill.getColor());
                    canvas.save();
                    canvas.clipRect(left, top, right, bottom);
                    canvas.drawPath(area, mPaint);
                    canvas.restore();
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(lineWidth);
            mPaint.setColor(seriesRenderer.getColor());
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            canvas.drawPath(line, mPaint);
            canvas.restore();
        }

        // axes
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);

        // end values and axis titles
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextSize(mRenderer.getLabelsTextSize());
        mPaint.setTextAlign(Paint.Align.LEFT);
        // Only the two end values of each axis are written, where AChartEngine spreads several
        // labels along each axis.
        canvas.drawText(format(minX), left, bottom + mRenderer.getLabelsTextSize(), mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(format(maxX), right, bottom + mRenderer.getLabelsTextSize(), mPaint);
        canvas.drawText(format(minY), left - 2, bottom, mPaint);
        canvas.drawText(format(maxY), left - 2, top + mRenderer.getLabelsTextSize(), mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mRenderer.getAxisTitleTextSize());
        canvas.drawText(mRenderer.getXTitle(), (left + right) / 2f, getHeight() - margins[2], mPaint);
        canvas.save();
        canvas.rotate(-90, mRenderer.getAxisTitleTextSize(), (top + bottom) / 2f);
        canvas.drawText(mRenderer.getYTitle(), mRenderer.getAxisTitleTextSize(), (top + bottom) / 2f, mPaint);
        canvas.restore();
    }

    private static String format(double value) {
        return String.format(Locale.ENGLISH, "%.0f", value);
    }
}
