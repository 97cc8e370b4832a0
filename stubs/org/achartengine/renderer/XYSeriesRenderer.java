// Stand-in for achartengine (not served by the registries): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    int color = Color.BLUE;
    BasicStroke stroke = BasicStroke.SOLID;
    /**
     * ChartDrawing reads neither this nor pointStrokeWidth, while achartengine applies both.
     */
    boolean displayBoundingPoints;
    float lineWidth = 1;
    PointStyle pointStyle = PointStyle.POINT;
    float pointStrokeWidth = 1;
    int annotationsColor = Color.BLACK;
    float annotationsTextSize = 10;
    Paint.Align annotationsTextAlign = Paint.Align.CENTER;

    public void setColor(int color) {
        this.color = color;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public void setDisplayBoundingPoints(boolean display) {
        displayBoundingPoints = display;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public void setPointStrokeWidth(float width) {
        pointStrokeWidth = width;
    }

    public void setAnnotationsColor(int color) {
        annotationsColor = color;
    }

    public int getAnnotationsColor() {
        return annotationsColor;
    }

    public void setAnnotationsTextSize(float size) {
        annotationsTextSize = size;
    }

    public void setAnnotationsTextAlign(Paint.Align align) {
        annotationsTextAlign = align;
    }
}
