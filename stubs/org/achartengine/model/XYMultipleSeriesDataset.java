// Stand-in for achartengine (not served by the registries): the series of a chart, in drawing
// order. b = addSeries, a(i, s) = addSeries at i, f(i) = removeSeries at i.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public synchronized void b(XYSeries s) {
        series.add(s);
    }

    public synchronized void a(int index, XYSeries s) {
        series.add(index, s);
    }

    public synchronized void f(int index) {
        series.remove(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
