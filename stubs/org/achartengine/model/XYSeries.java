// Stand-in for achartengine (not served by the registries): a series of (x, y) points kept sorted
// by x, with text annotations. Obfuscated names as the caller spells them: a = add,
// b = addAnnotation, c = clear, j = getIndexForKey (binary search: -(insertion point) - 1 when
// absent), k = getItemCount, m = getMaxY, o = getMinY, t = getX, u = getY.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();
    public final List<Object[]> annotations = new ArrayList<>();
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void a(double x, double y) {
        int index = j(x);
        points.add(index < 0 ? -index - 1 : index + 1, new double[]{x, y});
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public synchronized void b(String text, double x, double y) {
        annotations.add(new Object[]{text, x, y});
    }

    public synchronized void c() {
        points.clear();
        annotations.clear();
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
    }

    public synchronized int j(double x) {
        int low = 0, high = points.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            double value = points.get(mid)[0];
            if (value < x) low = mid + 1;
            else if (value > x) high = mid - 1;
            else return mid;
        }
        return -(low + 1);
    }

    public synchronized int k() {
        return points.size();
    }

    public synchronized double m() {
        return maxY;
    }

    public synchronized double o() {
        return minY;
    }

    public synchronized double t(int index) {
        return points.get(index)[0];
    }

    public synchronized double u(int index) {
        return points.get(index)[1];
    }
}
