// Stand-in for the host (not the real API): only what the plug-ins call.
package net.java.ao;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseProvider {

    String getSchema();

    Connection getConnection() throws SQLException;
}
