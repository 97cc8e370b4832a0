// Stand-in for achartengine (not served by the registries): how a series marks its points.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Only two of achartengine's styles exist here.
     */
    POINT, CIRCLE
}
