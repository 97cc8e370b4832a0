// Stand-in for achartengine (not served by the registries): the view that shows a chart. One finger
// pans the time axis, two fingers zoom it; the listeners are told afterwards.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.achartengine.chart.TimeChart;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {
    private final TimeChart chart;
    private final Paint paint = new Paint();
    private final List<PanListener> panListeners = new ArrayList<>();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;

    GraphicalView(Context context, TimeChart chart) {
        super(context);
        this.chart = chart;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (GraphicalView.this.chart.zoomBy(detector.getScaleFactor())) {
                    for (ZoomListener listener : zoomListeners)
                        listener.zoomApplied(new ZoomEvent(detector.getScaleFactor()));
                    invalidate();
                }
                return true;
            }
        });
    }

    public TimeChart getChart() {
        return chart;
    }

    public void repaint() {
        postInvalidate();
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void addZoomListener(ZoomListener listener, boolean zoomIn, boolean zoomOut) {
        // Both flags are ignored here, while achartengine uses them to choose whether button zoom,
        // pinch zoom or both report to the listener.
        zoomListeners.add(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (chart.panBy(event.getX() - lastX)) {
                    for (PanListener listener : panListeners)
                        listener.panApplied();
                    invalidate();
                }
                lastX = event.getX();
            }
        }
        return true;
    }
}
