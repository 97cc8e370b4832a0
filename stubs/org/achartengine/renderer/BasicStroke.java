// Stand-in for achartengine (not served by the registries): line strokes, c = solid, d = dashed.
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke c = new BasicStroke(null);
    public static final BasicStroke d = new BasicStroke(new float[]{10, 10});

    final float[] intervals;

    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }
}
