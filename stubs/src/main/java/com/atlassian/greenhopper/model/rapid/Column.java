// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.model.rapid;

public interface Column {

    Long getId();

    String getName();

    Long getMin();

    Long getMax();
}
