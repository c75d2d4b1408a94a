// Stand-in for the host (not the real API): only what the plug-ins call.
package org.ofbiz.core.entity;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Map-backed entity value: one entry per field of the row.
 */
public class GenericValue {

    private final Map<String, Object> fields;

    public GenericValue(Map<String, ?> fields) {
        this.fields = new HashMap<>(fields);
    }

    public Object get(String name) {
        // An unknown field name gives null in this stub, unlike OFBiz, which throws
        // IllegalArgumentException for names outside the entity's model.
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    public Timestamp getTimestamp(String name) {
        Object value = fields.get(name);
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return Timestamp.valueOf(value.toString());
    }
}
