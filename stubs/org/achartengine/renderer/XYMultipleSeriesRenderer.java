// Stand-in for achartengine (not served by the registries): the chart's ranges, limits, margins,
// labels and colours, and one series renderer per dataset slot.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    final List<XYSeriesRenderer> renderers = new ArrayList<>();
    final Map<Double, String> xTextLabels = new TreeMap<>();
    double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
    /**
     * Only the X pair at [0] and [1] is read, while achartengine's limits also bound Y at [2] and
     * [3].
     */
    double[] panLimits, zoomLimits;
    double zoomInLimitX, zoomInLimitY;
    boolean panX = true, panY = true, zoomX = true, zoomY = true;
    int[] margins = {20, 30, 10, 20};
    int marginsColor = Color.TRANSPARENT, backgroundColor = Color.WHITE, axesColor = Color.GRAY;
    int xLabelsColor = Color.GRAY, yLabelsColor = Color.GRAY;
    float axisWidth = 1, gridLineWidth = 1, xLabelsPadding, yLabelsPadding, yLabelsVerticalPadding, pointSize = 3;
    int yLabels = 5, xLabels = 5, applyBackgroundColor = Color.WHITE;
    Paint.Align yLabelsAlign = Paint.Align.CENTER;
    /**
     * showLegend starts false here, whereas achartengine shows the legend by default.
     */
    boolean showGrid, showLabels = true, showAxes = true, antialiasing = true, showGridX, showLegend;

    public void setXAxisMin(double min) { xMin = min; }
    public void setXAxisMax(double max) { xMax = max; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public void setYAxisMin(double min) { yMin = min; }
    public void setYAxisMax(double max) { yMax = max; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }
    public void setPanLimits(double[] limits) { panLimits = limits; }
    public void setZoomLimits(double[] limits) { zoomLimits = limits; }
    public void setZoomInLimitX(double limit) { zoomInLimitX = limit; }
    public void setZoomInLimitY(double limit) { zoomInLimitY = limit; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void addXTextLabel(double x, String text) { synchronized (xTextLabels) { xTextLabels.put(x, text); } }
    public void clearXTextLabels() { synchronized (xTextLabels) { xTextLabels.clear(); } }
    public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
    public void addSeriesRenderer(int index, XYSeriesRenderer r) { renderers.add(index, r); }
    public void removeSeriesRenderer(XYSeriesRenderer r) { renderers.remove(r); }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    /**
     * This takes a colour, while achartengine's setApplyBackgroundColor takes a boolean.
     */
    public void setApplyBackgroundColor(int color) { applyBackgroundColor = color; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setAxisWidth(float width) { axisWidth = width; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    /**
     * The axis index is ignored, so one colour serves every Y axis, unlike achartengine's
     * per-scale label colours.
     */
    public void setYLabelsColor(int axis, int color) { yLabelsColor = color; }
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public void setYLabelsVerticalPadding(float padding) { yLabelsVerticalPadding = padding; }
    public void setYLabels(int count) { yLabels = count; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public void setXLabels(int count) { xLabels = count; }
    public void setPointSize(float size) { pointSize = size; }
    public void setGridLineWidth(float width) { gridLineWidth = width; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public void setShowLabels(boolean show) { showLabels = show; }
    public void setShowAxes(boolean show) { showAxes = show; }
    public void setAntialiasing(boolean on) { antialiasing = on; }
    public void setShowGridX(boolean show) { showGridX = show; }
    public void setShowLegend(boolean show) { showLegend = show; }
}
