// Stand-in for achartengine (not served by the registries): how one series is drawn.
// f = setColor, h = setStroke, g = setDisplayBoundingPoints, y = setLineWidth, A = setPointStyle,
// z = setPointStrokeWidth, v = setAnnotationsColor, i = getAnnotationsColor,
// x = setAnnotationsTextSize, w = setAnnotationsTextAlign.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    int color = Color.BLUE;
    BasicStroke stroke = BasicStroke.c;
    boolean displayBoundingPoints;
    float lineWidth = 1;
    PointStyle pointStyle = PointStyle.POINT;
    float pointStrokeWidth = 1;
    int annotationsColor = Color.BLACK;
    float annotationsTextSize = 10;
    Paint.Align annotationsTextAlign = Paint.Align.CENTER;

    public void f(int color) {
        this.color = color;
    }

    public void h(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public void g(boolean display) {
        displayBoundingPoints = display;
    }

    public void y(float width) {
        lineWidth = width;
    }

    public void A(PointStyle style) {
        pointStyle = style;
    }

    public void z(float width) {
        pointStrokeWidth = width;
    }

    public void v(int color) {
        annotationsColor = color;
    }

    public int i() {
        return annotationsColor;
    }

    public void x(float size) {
        annotationsTextSize = size;
    }

    public void w(Paint.Align align) {
        annotationsTextAlign = align;
    }
}
