// Stand-in for achartengine (not served by the registries): a series whose x values are times in ms.
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
