// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.upm.api.license.entity;

public interface LicenseError {

    String name();
}
