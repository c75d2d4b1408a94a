// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service;

import java.util.List;

public interface Page<T> {

    List<T> getValues();
}
