// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.activeobjects.spi;

public enum DatabaseType {
    MS_SQL,
    ORACLE,
    POSTGRESQL,
    HSQL
}
