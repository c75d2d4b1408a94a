// Stand-in for the host (not the real API): only what the plug-ins call.
package de.simplicit.vjdbc.server;

public interface DataSourceProvider {
}
