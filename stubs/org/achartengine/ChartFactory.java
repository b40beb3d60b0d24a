// Stand-in for AChartEngine (not served here): ChartFactory, builds the chart view of a dataset.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * The stand-in draws the series as straight segments between their points; the smoothness of
     * the cubic line is not applied.
     */
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                     XYMultipleSeriesRenderer renderer, float smoothness) {
        return new GraphicalView(context, dataset, renderer);
    }
}
