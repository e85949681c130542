/*
 * Test helper that runs one SQL query against the local MySQL database given in the code and
 * flattens the result so tests can compare rows as plain strings. Each call opens and closes its
 * own connection.
 */
package jp.cynolin.simpleeventlogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Reads rows back from the database that the default config.yml names, as .ci/run sets it up. */
public final class Db {
    private Db() {
    }

    /** Each row as its columns joined by "|". */
    public static List<String> rows(String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://127.0.0.1:3306/minecraft", "simple_event_logger", "CHANGE_ME");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so params[0] fills the first ? placeholder.
            for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
            List<String> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    List<String> columns = new ArrayList<>();
                    // Columns come in SELECT order. A SQL NULL comes back as null, and String.join
                    // writes it as the text null, so the row (a, NULL, 5) becomes a|null|5.
                    for (int c = 1; c <= result.getMetaData().getColumnCount(); c++) columns.add(result.getString(c));
                    rows.add(String.join("|", columns));
                }
            }
            return rows;
        }
    }
}
