// Stand-in for achartengine (not served by the registries): told after the chart was zoomed.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent event);

    void zoomReset();
}
