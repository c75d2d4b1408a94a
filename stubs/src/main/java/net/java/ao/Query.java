// Stand-in for the host (not the real API): only what the plug-ins call.
package net.java.ao;

/**
 * Plain query builder: keeps what the caller sets so the stand-in host can run it.
 */
public class Query {

    private final String fields;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;

    private Query(String fields) {
        this.fields = fields;
    }

    public static Query select() {
        return select("*");
    }

    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params.clone();
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    /** The select list as given, "*" when none was given. */
    public String getFields() {
        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams.clone();
    }

    public String getOrderClause() {
        return orderClause;
    }
}
