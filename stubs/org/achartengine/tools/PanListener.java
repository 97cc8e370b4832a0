// Stand-in for achartengine (not served by the registries): told after the chart was panned.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
