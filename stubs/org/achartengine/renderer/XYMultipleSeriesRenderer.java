// Stand-in for achartengine (not served by the registries): the chart's ranges, limits, margins,
// labels and colours, and one series renderer per dataset slot. Obfuscated names as the caller
// spells them: q1/o1 = setXAxisMin/Max, p0/n0 = getXAxisMin/Max, y1/w1 = setYAxisMin/Max,
// D0/B0 = getYAxisMin/Max, l1 = setPanLimits, J1 = setZoomLimits, H1/I1 = setZoomInLimitX/Y,
// k1 = setPanEnabled, G1 = setZoomEnabled, R = setMargins, j = getMargins, j1 = setMarginsColor,
// d0 = addXTextLabel, e0 = clearXTextLabels, b = addSeriesRenderer, a(i, r) = addSeriesRenderer
// at i, M = removeSeriesRenderer, O = setBackgroundColor, P = setApplyBackgroundColor's colour,
// h1 = setAxesColor, g1 = setAxisWidth, t1 = setXLabelsColor, D1 = setYLabelsColor,
// u1 = setXLabelsPadding, E1/F1 = setYLabelsPadding/VerticalPadding, A1 = setYLabels,
// B1 = setYLabelsAlign, s1 = setXLabels, m1 = setPointSize, Q = setGridLineWidth, v1 = setShowGrid,
// Z/T/N/W/a0 = the show-labels, show-axes, antialias, show-grid-X and show-legend switches.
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
    double[] panLimits, zoomLimits;
    double zoomInLimitX, zoomInLimitY;
    boolean panX = true, panY = true, zoomX = true, zoomY = true;
    int[] margins = {20, 30, 10, 20};
    int marginsColor = Color.TRANSPARENT, backgroundColor = Color.WHITE, axesColor = Color.GRAY;
    int xLabelsColor = Color.GRAY, yLabelsColor = Color.GRAY;
    float axisWidth = 1, gridLineWidth = 1, xLabelsPadding, yLabelsPadding, yLabelsVerticalPadding, pointSize = 3;
    int yLabels = 5, xLabels = 5, applyBackgroundColor = Color.WHITE;
    Paint.Align yLabelsAlign = Paint.Align.CENTER;
    boolean showGrid, showLabels = true, showAxes = true, antialiasing = true, showGridX, showLegend;

    public void q1(double min) { xMin = min; }
    public void o1(double max) { xMax = max; }
    public double p0() { return xMin; }
    public double n0() { return xMax; }
    public void y1(double min) { yMin = min; }
    public void w1(double max) { yMax = max; }
    public double D0() { return yMin; }
    public double B0() { return yMax; }
    public void l1(double[] limits) { panLimits = limits; }
    public void J1(double[] limits) { zoomLimits = limits; }
    public void H1(double limit) { zoomInLimitX = limit; }
    public void I1(double limit) { zoomInLimitY = limit; }
    public void k1(boolean x, boolean y) { panX = x; panY = y; }
    public void G1(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void R(int[] margins) { this.margins = margins; }
    public int[] j() { return margins; }
    public void j1(int color) { marginsColor = color; }
    public void d0(double x, String text) { synchronized (xTextLabels) { xTextLabels.put(x, text); } }
    public void e0() { synchronized (xTextLabels) { xTextLabels.clear(); } }
    public void b(XYSeriesRenderer r) { renderers.add(r); }
    public void a(int index, XYSeriesRenderer r) { renderers.add(index, r); }
    public void M(XYSeriesRenderer r) { renderers.remove(r); }
    public void O(int color) { backgroundColor = color; }
    public void P(int color) { applyBackgroundColor = color; }
    public void h1(int color) { axesColor = color; }
    public void g1(float width) { axisWidth = width; }
    public void t1(int color) { xLabelsColor = color; }
    public void D1(int axis, int color) { yLabelsColor = color; }
    public void u1(float padding) { xLabelsPadding = padding; }
    public void E1(float padding) { yLabelsPadding = padding; }
    public void F1(float padding) { yLabelsVerticalPadding = padding; }
    public void A1(int count) { yLabels = count; }
    public void B1(Paint.Align align) { yLabelsAlign = align; }
    public void s1(int count) { xLabels = count; }
    public void m1(float size) { pointSize = size; }
    public void Q(float width) { gridLineWidth = width; }
    public void v1(boolean show) { showGrid = show; }
    public void Z(boolean show) { showLabels = show; }
    public void T(boolean show) { showAxes = show; }
    public void N(boolean on) { antialiasing = on; }
    public void W(boolean show) { showGridX = show; }
    public void a0(boolean show) { showLegend = show; }
}
