// Stand-in for the host (not the real API): only what the plug-ins call.
package net.java.ao;

public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
