// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    boolean isValid();

    Option<LicenseError> getError();

    String getDescription();
}
