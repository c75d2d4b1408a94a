package org.h2.value;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.engine.CastDataProvider;

/**
 * A result set value that keeps the JDBC result set itself, unread, so that a table function gets
 * back the same object it was handed. Stock H2 reads a result set into its own rows instead.
 */
public class ValueResultSetLegacy extends Value {

    private final ResultSet resultSet;

    private ValueResultSetLegacy(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public static ValueResultSetLegacy get(ResultSet resultSet) {
        return new ValueResultSetLegacy(resultSet);
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public TypeInfo getType() {
        return TypeInfo.TYPE_RESULT_SET;
    }

    @Override
    public int getValueType() {
        return RESULT_SET;
    }

    @Override
    public String getString() {
        return resultSet.toString();
    }

    @Override
    public Object getObject() {
        return resultSet;
    }

    @Override
    public void set(PreparedStatement prep, int parameterIndex) {
        throw getUnsupportedExceptionForOperation("PreparedStatement.set");
    }

    @Override
    public StringBuilder getSQL(StringBuilder builder) {
        return builder.append(getString());
    }

    @Override
    public int compareTypeSafe(Value v, CompareMode mode, CastDataProvider provider) {
        return this == v ? 0 : Integer.compare(System.identityHashCode(this), System.identityHashCode(v));
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
