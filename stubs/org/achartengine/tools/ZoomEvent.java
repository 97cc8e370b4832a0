// Stand-in for achartengine (not served by the registries): the factor of a zoom step.
package org.achartengine.tools;

public class ZoomEvent {
    /**
     * This stub has no zoom-in flag, unlike achartengine's ZoomEvent.
     */
    private final float zoomRate;

    public ZoomEvent(float zoomRate) {
        this.zoomRate = zoomRate;
    }

    public float getZoomRate() {
        return zoomRate;
    }
}
