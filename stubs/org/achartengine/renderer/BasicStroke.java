// Stand-in for achartengine (not served by the registries): line strokes.
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke(null);
    public static final BasicStroke DASHED = new BasicStroke(new float[]{10, 10});

    /**
     * This stub keeps only the dash intervals, while achartengine's stroke also holds cap, join,
     * miter and phase.
     */
    final float[] intervals;

    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }
}
