// Stand-in for achartengine (not served by the registries): a series of (x, y) points kept sorted
// by x, with text annotations. getIndexForKey is a binary search: -(insertion point) - 1 when
// absent.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    /**
     * The title is stored but never read, since this stub has no getTitle, which achartengine's
     * XYSeries offers.
     */
    private final String title;
    private final List<double[]> points = new ArrayList<>();
    /**
     * Annotations are a public list of {text, x, y} arrays here, while achartengine keeps them
     * behind accessors.
     */
    public final List<Object[]> annotations = new ArrayList<>();
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        int index = getIndexForKey(x);
        points.add(index < 0 ? -index - 1 : index + 1, new double[]{x, y});
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public synchronized void addAnnotation(String text, double x, double y) {
        annotations.add(new Object[]{text, x, y});
    }

    public synchronized void clear() {
        points.clear();
        annotations.clear();
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
    }

    public synchronized int getIndexForKey(double x) {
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

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getMaxY() {
        return maxY;
    }

    public synchronized double getMinY() {
        return minY;
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
