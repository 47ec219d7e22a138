// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: delegates to android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Calls go to a plain Android SQLite statement, without SQLCipher's encryption.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
