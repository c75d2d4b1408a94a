// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.model.rapid;

public interface ColumnProgress {

    String name();
}
