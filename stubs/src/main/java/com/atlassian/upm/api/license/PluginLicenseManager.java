// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
