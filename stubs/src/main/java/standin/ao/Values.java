// Stand-in for the host (not the real API): converts between entity property values and JDBC values.
package standin.ao;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;

final class Values {

    private Values() {
    }

    /** A value for a JDBC parameter. */
    static Object toSql(Object v) {
        if (v instanceof java.util.Date && !(v instanceof Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** A value read from the table (or set and not saved yet) as the getter's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toJava(Object v, Class<?> t) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            v = clob.getSubString(1, (int) clob.length());
        }
        if (v == null) {
            if (!t.isPrimitive()) {
                return null;
            }
            if (t == boolean.class) {
                return false;
            }
            v = 0;
        }
        if (t == Integer.class || t == int.class) {
            return ((Number) v).intValue();
        }
        if (t == Long.class || t == long.class) {
            return ((Number) v).longValue();
        }
        if (t == Short.class || t == short.class) {
            return ((Number) v).shortValue();
        }
        if (t == Double.class || t == double.class) {
            return ((Number) v).doubleValue();
        }
        if (t == Float.class || t == float.class) {
            return ((Number) v).floatValue();
        }
        if (t == Boolean.class || t == boolean.class) {
            return v instanceof Boolean ? v : ((Number) v).intValue() != 0;
        }
        if (t == BigDecimal.class && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (t == String.class) {
            return v.toString();
        }
        if (t == java.util.Date.class && v.getClass() != java.util.Date.class) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (t == Timestamp.class && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (t.isEnum() && !t.isInstance(v)) {
            return Enum.valueOf((Class<? extends Enum>) t, v.toString());
        }
        return v;
    }
}
