// Stand-in for the host (not the real API): only what the plug-ins call.
package de.simplicit.vjdbc.server;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface DataSourceProvider {

    DataSource getDataSource() throws SQLException;
}
