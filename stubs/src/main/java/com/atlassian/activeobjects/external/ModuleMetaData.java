// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

public interface ModuleMetaData {

    DatabaseType getDatabaseType();
}
