/*
 * Reads plugin settings from a small YAML-like file, writing a default file first when none
 * exists. load flattens the lines into a map of keys, one section deep, and the private
 * constructor looks up each key, falling back to a built-in default when a key is absent or, for
 * integers, not a number.
 */
package jp.cynolin.simpleeventlogger.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

final class Settings {
    final String host;
    final String database;
    final String user;
    final String password;
    final String table;
    final String pingTable;
    final String serverName;
    final int port;
    final int connectTimeout;
    final int socketTimeout;
    final int batchSize;
    final int retrySeconds;
    final boolean useSsl;
    final boolean verifyCertificate;
    final boolean logPings;

    private Settings(Map<String, String> values) {
        host = value(values, "mysql.host", "127.0.0.1");
        port = integer(values, "mysql.port", 3306);
        database = value(values, "mysql.database", "minecraft");
        user = value(values, "mysql.username", "simple_event_logger");
        password = value(values, "mysql.password", "CHANGE_ME");
        useSsl = bool(values, "mysql.use-ssl", false);
        verifyCertificate = bool(values, "mysql.verify-server-certificate", false);
        connectTimeout = integer(values, "mysql.connect-timeout-ms", 5000);
        socketTimeout = integer(values, "mysql.socket-timeout-ms", 10000);
        table = value(values, "table-name", "minecraft_audit_log");
        pingTable = value(values, "ping-table-name", "minecraft_ping_log");
        serverName = value(values, "server-name", "main-server");
        logPings = bool(values, "log-pings", false);
        batchSize = integer(values, "batch-size", 100);
        retrySeconds = integer(values, "retry-delay-seconds", 10);
    }

    static Settings load(Path config) throws IOException {
        // The generated default file is then parsed like any user file.
        if (!Files.exists(config)) Files.write(config, defaultConfig().getBytes(StandardCharsets.UTF_8));
        Map<String, String> values = new HashMap<>();
        // Name of the latest line whose value was empty; it prefixes later lines indented with a
        // space.
        String section = null;
        for (String raw : Files.readAllLines(config, StandardCharsets.UTF_8)) {
            // A comment is stripped only when whitespace precedes the # and the # stands outside
            // double quotes, so a quoted value containing " #" is kept whole.
            String line = raw.replaceFirst("^((?:[^\"]|\"[^\"]*\")*?)\\s+#.*$", "$1").trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int colon = line.indexOf(':');
            // Lines with no colon, or starting with one, are skipped.
            if (colon < 1) continue;
            String key = line.substring(0, colon).trim();
            // Only the first colon splits, so a value such as a:b stays whole.
            String value = line.substring(colon + 1).trim();
            // A key with an empty value, such as mysql:, starts a section and stores nothing
            // itself.
            if (value.isEmpty()) { section = key; continue; }
            // Quotes are removed only when they wrap the value at both ends.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // An indented port under mysql: is stored as mysql.port; an unindented line after a
            // section keeps its bare key, and tab-indented lines get no prefix.
            values.put(section != null && raw.startsWith(" ") ? section + "." + key : key, value);
        }
        return new Settings(values);
    }

    private static String value(Map<String, String> values, String key, String fallback) {
        return values.containsKey(key) ? values.get(key) : fallback;
    }

    private static int integer(Map<String, String> values, String key, int fallback) {
        // A non-numeric value falls back, so port: abc gives 3306.
        try { return Integer.parseInt(value(values, key, String.valueOf(fallback))); }
        catch (NumberFormatException ex) { return fallback; }
    }

    private static boolean bool(Map<String, String> values, String key, boolean fallback) {
        // Any value other than true, in any letter case, is false, so yes gives false; the
        // fallback applies only when the key is absent.
        return Boolean.parseBoolean(value(values, key, String.valueOf(fallback)));
    }

    private static String defaultConfig() {
        // Every key the constructor reads appears here with the same default as in the
        // constructor.
        return "# Do not expose MySQL to the Internet. Grant this account only SELECT, INSERT and CREATE on this database.\n"
                + "mysql:\n"
                + "  host: \"127.0.0.1\"\n"
                + "  port: 3306\n"
                + "  database: \"minecraft\"\n"
                + "  username: \"simple_event_logger\"\n"
                + "  password: \"CHANGE_ME\"\n"
                + "  # Start with TLS disabled for an isolated, same-host Docker setup.\n"
                + "  use-ssl: false\n"
                + "  verify-server-certificate: false\n"
                + "  connect-timeout-ms: 5000\n"
                + "  socket-timeout-ms: 10000\n\n"
                + "# Tables are created automatically. Use letters, digits and underscores only.\n"
                + "table-name: \"minecraft_audit_log\"\n"
                + "log-pings: false\n"
                + "ping-table-name: \"minecraft_ping_log\"\n"
                + "server-name: \"main-server\"\n"
                + "batch-size: 100\n"
                + "retry-delay-seconds: 10\n";
    }
}
