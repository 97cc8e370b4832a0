// Stand-in for achartengine (not served by the registries): a time chart over a dataset and its
// renderer, drawn as plain lines (renderer.ChartDrawing).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.ChartDrawing;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TimeChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Rect plot = new Rect();

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public double[] toRealPoint(float screenX, float screenY) {
        double[] range = ChartDrawing.range(renderer);
        double x = range[0] + (screenX - plot.left) * (range[1] - range[0]) / Math.max(1, plot.width());
        double y = range[2] + (plot.bottom - screenY) * (range[3] - range[2]) / Math.max(1, plot.height());
        return new double[]{x, y};
    }

    /**
     * Unlike achartengine's draw, this one takes no x and y origin arguments.
     */
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        ChartDrawing.draw(canvas, width, height, paint, dataset, renderer, plot);
    }

    /**
     * panBy and zoomBy are not in achartengine's TimeChart, which pans and zooms through its
     * tools.Pan and tools.Zoom classes.
     */
    public boolean panBy(float screenDx) {
        double[] range = ChartDrawing.range(renderer);
        return ChartDrawing.pan(renderer, -screenDx * (range[1] - range[0]) / Math.max(1, plot.width()));
    }

    public boolean zoomBy(float factor) {
        return ChartDrawing.zoom(renderer, factor);
    }
}
