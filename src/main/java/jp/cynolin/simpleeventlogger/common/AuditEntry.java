package jp.cynolin.simpleeventlogger.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One audit event. A ping has no player, so its player fields are null; the IP may be null too.
 * In the journal an entry is one line of tab-separated fields, in constructor order.
 */
final class AuditEntry {
    /** Stands for null in the journal. An encoded value never reads like it, as its backslashes are doubled. */
    private static final String NULL = "\\N";

    final String id;
    final long epochMillis;
    final String type;
    final String playerUuid;
    final String playerName;
    final String serverName;
    final String ipAddress;

    AuditEntry(String id, long epochMillis, String type, String playerUuid, String playerName,
            String serverName, String ipAddress) {
        this.id = id;
        this.epochMillis = epochMillis;
        this.type = type;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.serverName = serverName;
        this.ipAddress = ipAddress;
    }

    String encode() {
        return String.join("\t", escape(id), Long.toString(epochMillis), escape(type), escape(playerUuid),
                escape(playerName), escape(serverName), escape(ipAddress));
    }

    static AuditEntry decode(String line) {
        String[] fields = line.split("\t", -1);
        if (fields.length != 7) throw new IllegalArgumentException("Not a journal line: " + line);
        return new AuditEntry(unescape(fields[0]), Long.parseLong(fields[1]), unescape(fields[2]),
                unescape(fields[3]), unescape(fields[4]), unescape(fields[5]), unescape(fields[6]));
    }

    /** Binds the seven parameters of the event INSERT in its column order. */
    void bindEvent(PreparedStatement statement) throws SQLException {
        statement.setString(1, id);
        statement.setLong(2, epochMillis);
        statement.setString(3, type);
        statement.setString(4, playerUuid);
        statement.setString(5, playerName);
        statement.setString(6, serverName);
        statement.setString(7, ipAddress);
    }

    /** Tabs and line breaks are written as escapes, so a value never splits a field or a line. */
    private static String escape(String value) {
        if (value == null) return NULL;
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String field) {
        if (field.equals(NULL)) return null;
        StringBuilder out = new StringBuilder(field.length());
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length()) {
                c = field.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            out.append(c);
        }
        return out.toString();
    }
}
