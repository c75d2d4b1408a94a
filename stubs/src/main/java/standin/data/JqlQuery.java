// Stand-in for the host (not the real API): a query known by its JQL text.
package standin.data;

import com.atlassian.query.Query;

public class JqlQuery implements Query {

    private final String jql;

    public JqlQuery(String jql) {
        this.jql = jql == null ? "" : jql;
    }

    @Override
    public String getQueryString() {
        return jql;
    }

    @Override
    public String toString() {
        return jql;
    }
}
