// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.info;

public interface PublicSoftwareInfo {

    Version getVersion();
}
