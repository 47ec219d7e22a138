package de.teldatix.android.eyeguidecf.data.db;

/**
 * SQL text with its bound arguments, as built by QueryBuilder or StatementBuilder.
 */
public final class BuiltQuery {
    private final String sql;
    private final String[] args;

    public BuiltQuery(String sql, String[] args) {
        this.sql = sql;
        this.args = args != null ? args : new String[0];
    }

    public String getSql() {
        return sql;
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return sql;
    }
}
