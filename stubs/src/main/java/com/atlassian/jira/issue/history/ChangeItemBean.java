// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

public class ChangeItemBean {

    /**
     * Unlike Jira's ChangeItemBean, this stub stores fieldType and field but has no getField or
     * getFieldType getter to read them.
     */
    private String fieldType;
    private String field;
    private String from;
    private String fromString;
    private String to;
    private String toString;
    private Timestamp created;

    public ChangeItemBean() {
    }

    public ChangeItemBean(String fieldType, String field, String from, String to) {
        this(fieldType, field, from, null, to, null);
    }

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString) {
        this(fieldType, field, from, fromString, to, toString, null);
    }

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString,
            Timestamp created) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
        this.created = created;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    public Timestamp getCreated() {
        return created;
    }
}
