// Stand-in for achartengine (not served by the registries): the drawing of a time chart, as plain
// lines, points, annotations, axes and the X text labels.
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.util.Map;

public final class ChartDrawing {
    /** The visible ranges {xMin, xMax, yMin, yMax}, taken from the data where none is set. */
    public static double[] range(XYMultipleSeriesRenderer r) {
        double xMin = r.xMin, xMax = r.xMax, yMin = r.yMin, yMax = r.yMax;
        // Where no range is set, this stub falls back to 0 to 1, whereas achartengine takes the
        // bounds from the series' data.
        if (xMin > xMax) { xMin = 0; xMax = 1; }
        if (yMin > yMax) { yMin = 0; yMax = 1; }
        if (xMin == xMax) xMax = xMin + 1;
        if (yMin == yMax) yMax = yMin + 1;
        return new double[]{xMin, xMax, yMin, yMax};
    }

    /**
     * The grid, Y labels, legend and margins colour are never drawn here, even when they are set,
     * unlike achartengine.
     */
    public static void draw(Canvas canvas, int width, int height, Paint paint, XYMultipleSeriesDataset dataset,
                            XYMultipleSeriesRenderer r, Rect plot) {
        int[] m = r.margins;
        plot.set(m[1], m[0], width - m[3], height - m[2]);
        double[] range = range(r);
        paint.setAntiAlias(r.antialiasing);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(r.backgroundColor);
        canvas.drawRect(plot, paint);

        paint.setColor(r.axesColor);
        paint.setStrokeWidth(r.axisWidth);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);

        paint.setColor(r.xLabelsColor);
        paint.setTextAlign(Paint.Align.CENTER);
        synchronized (r.xTextLabels) {
            for (Map.Entry<Double, String> label : r.xTextLabels.entrySet()) {
                float x = screenX(label.getKey(), range, plot);
                if (x >= plot.left && x <= plot.right)
                    canvas.drawText(label.getValue(), x, plot.bottom + paint.getTextSize() + r.xLabelsPadding, paint);
            }
        }

        canvas.save();
        canvas.clipRect(plot);
        int count = Math.min(dataset.getSeriesCount(), r.renderers.size());
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer sr = r.renderers.get(s);
            paint.setColor(sr.color);
            paint.setStrokeWidth(sr.lineWidth);
            paint.setPathEffect(sr.stroke.intervals != null ? new DashPathEffect(sr.stroke.intervals, 0) : null);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = screenX(series.getX(i), range, plot);
                float y = screenY(series.getY(i), range, plot);
                if (i > 0)
                    canvas.drawLine(lastX, lastY, x, y, paint);
                // Only CIRCLE draws a marker here, while achartengine also draws SQUARE, TRIANGLE,
                // X and DIAMOND.
                if (sr.pointStyle == PointStyle.CIRCLE)
                    canvas.drawCircle(x, y, r.pointSize, paint);
                lastX = x;
                lastY = y;
            }
            paint.setPathEffect(null);
            paint.setColor(sr.annotationsColor);
            paint.setTextSize(sr.annotationsTextSize);
            paint.setTextAlign(sr.annotationsTextAlign);
            for (Object[] a : series.annotations)
                canvas.drawText((String) a[0], screenX((Double) a[1], range, plot), screenY((Double) a[2], range, plot), paint);
        }
        canvas.restore();
    }

    private static float screenX(double x, double[] range, Rect plot) {
        return (float) (plot.left + (x - range[0]) * plot.width() / (range[1] - range[0]));
    }

    private static float screenY(double y, double[] range, Rect plot) {
        return (float) (plot.bottom - (y - range[2]) * plot.height() / (range[3] - range[2]));
    }

    /** Moves the X range by dx (real units) within the pan limits. */
    public static boolean pan(XYMultipleSeriesRenderer r, double dx) {
        // This stub never reads panY, so Y never moves, unlike achartengine's Pan.
        if (!r.panX)
            return false;
        double[] range = range(r);
        double min = range[0] + dx, max = range[1] + dx;
        if (r.panLimits != null) {
            if (min < r.panLimits[0]) { max += r.panLimits[0] - min; min = r.panLimits[0]; }
            if (max > r.panLimits[1]) { min -= max - r.panLimits[1]; max = r.panLimits[1]; }
        }
        r.xMin = min;
        r.xMax = max;
        return true;
    }

    /** Scales the X range around its centre by 1/factor, within the zoom limits. */
    public static boolean zoom(XYMultipleSeriesRenderer r, double factor) {
        // Only X is scaled here, while achartengine's zoom also scales Y when Y zoom is enabled.
        if (!r.zoomX || factor <= 0)
            return false;
        double[] range = range(r);
        double centre = (range[0] + range[1]) / 2;
        double half = Math.max((range[1] - range[0]) / factor, r.zoomInLimitX) / 2;
        double min = centre - half, max = centre + half;
        if (r.zoomLimits != null) {
            min = Math.max(min, r.zoomLimits[0]);
            max = Math.min(max, r.zoomLimits[1]);
        }
        r.xMin = min;
        r.xMax = max;
        return true;
    }
}
