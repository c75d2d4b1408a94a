// Stand-in for the host (not the real API): the start. Starts the host from a data file, loads both
// plug-ins, sends them the start signals, then runs the SQL statements read from standard input, one
// a line, through the jdbc:jira: driver as the data file's user, printing the rows or the error.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

import standin.data.Data;

public class Main {

    public static final String SQL_PLUGIN = "com.cyvanex.jira.jdbc4jql";
    public static final String SQL_API_MODULE = "norlafen-jdbc4jql-api";

    /**
     * Arguments: an optional data file (the sample in stubs/ otherwise), then optionally the two
     * plug-ins (jars or class folders); by default the jars that the build leaves in 001_com/target
     * and 002_jdbc/target.
     */
    public static void main(String[] args) throws Exception {
        Data data;
        if (args.length > 0) {
            data = Data.load(Paths.get(args[0]));
        } else {
            try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/standin/sample-data.json"), StandardCharsets.UTF_8)) {
                data = Data.read(reader);
            }
        }
        Path sqlPlugin = args.length > 2 ? Paths.get(args[1]) : findJar("001_com/target");
        Path cfPlugin = args.length > 2 ? Paths.get(args[2]) : findJar("002_jdbc/target");
        Host host = new Host(data);
        host.start();
        HostPlugin first = host.load(sqlPlugin, null);
        host.load(cfPlugin, first);
        host.enableAll();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    String sql = line;
                    host.inRequest(() -> {
                        run(host, sql, System.out);
                        return null;
                    });
                }
            }
        } finally {
            host.stop();
        }
        System.exit(0);
    }

    private static Path findJar(String folder) throws IOException {
        try (Stream<Path> files = Files.list(Paths.get(folder))) {
            return files.filter(p -> p.toString().endsWith(".jar")).findFirst()
                    .orElseThrow(() -> new IOException("No plug-in jar in " + folder + ": build first"));
        }
    }

    /**
     * A connection through the jdbc:jira: driver, taken as another plug-in takes it: from the SQL
     * plug-in's public API module.
     */
    public static Connection connect(Host host) throws SQLException {
        Object api = host.getPlugin(SQL_PLUGIN).getModuleDescriptor(SQL_API_MODULE).getModule();
        try {
            return (Connection) api.getClass().getMethod("getConnection").invoke(api);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw new SQLException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    /** Runs one statement and prints its rows, tab separated under a header, or its error. */
    public static void run(Host host, String sql, PrintStream out) {
        try (Connection conn = connect(host); Statement st = conn.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    StringBuilder header = new StringBuilder();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        header.append(i > 1 ? "\t" : "").append(meta.getColumnLabel(i));
                    }
                    out.println(header);
                    int rows = 0;
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                        }
                        out.println(row);
                        rows++;
                    }
                    out.println("(" + rows + " rows)");
                }
            } else {
                out.println("(" + st.getUpdateCount() + " updated)");
            }
        } catch (SQLException e) {
            out.println("ERROR: " + e.getMessage());
        }
    }
}
