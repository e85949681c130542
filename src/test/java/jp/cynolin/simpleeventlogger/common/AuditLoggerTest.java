/*
 * Tests AuditLogger against a live MySQL database. Each test writes a config.yml into a temporary
 * folder, starts a logger, records events, stops it, and then reads the rows back through Db.
 * Loggers started within one test share that test's table names, so a later logger sees the rows
 * and the journal left by an earlier one.
 */
package jp.cynolin.simpleeventlogger.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.cynolin.simpleeventlogger.Db;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditLoggerTest {
    private static final InetSocketAddress IP = new InetSocketAddress("192.0.2.4", 0);

    @TempDir
    Path dir;

    private final List<String> infos = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so every test gets its own event and ping tables
     * and never sees another run's rows.
     */
    private final String table = "t_events_" + System.nanoTime();
    private final String pingTable = "t_pings_" + System.nanoTime();

    /**
     * Writes the table names, a one-second retry delay and the given extra lines to config.yml
     * before starting the logger. Info messages are collected in infos and warnings are dropped.
     */
    private AuditLogger start(String... lines) throws Exception {
        Files.writeString(dir.resolve("config.yml"), "table-name: " + table + "\nping-table-name: " + pingTable
                + "\nretry-delay-seconds: 1\n" + String.join("\n", lines) + "\n");
        AuditLogger logger = new AuditLogger(dir, infos::add, warning -> { });
        logger.start();
        return logger;
    }

    @Test
    void eventsJournaledDuringAnOutageAreDeliveredOnceByTheNextStart() throws Exception {
        int closedPort;
        // Binds a free port and closes the socket at once, so nothing listens on that port and
        // every connection attempt fails like a database outage.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The tab in the server name and the backslash and newline in the player name make the
        // journal depend on escaping to keep each entry on one line.
        AuditLogger down = start("mysql:", "  port: " + closedPort, "server-name: \"main\tserver\"", "log-pings: true");
        down.recordJoin("00000000-0000-0000-0000-00000000000a", "Zoë\\\nX", IP);
        down.recordPing(IP);
        down.recordQuit("00000000-0000-0000-0000-00000000000a", "Zoë\\\nX", IP);
        down.stop();
        Path journal = dir.resolve("pending-events.journal");
        List<AuditEntry> pending = new ArrayList<>();
        // Decoding every line checks that the journal holds exactly the join, the ping and the
        // quit, in that order.
        for (String line : Files.readAllLines(journal, StandardCharsets.UTF_8)) pending.add(AuditEntry.decode(line));
        assertEquals(3, pending.size());

        // This start leaves out the port line, so the logger reaches the real database and
        // delivers the journal.
        start("server-name: \"main\tserver\"", "log-pings: true").stop();
        assertEquals("Enabled. Recovered 3 pending audit event(s).", infos.get(1));
        assertFalse(Files.exists(journal));
        // Turns occurred_at back into epoch milliseconds, so the stored time can be compared with
        // the time kept in the journal.
        String times = "ROUND(UNIX_TIMESTAMP(occurred_at) * 1000)";
        // Only the join and the quit appear here; the ping goes to the ping table.
        assertEquals(List.of(pending.get(0).id + "|" + pending.get(0).epochMillis + "|SERVER_JOIN|Zoë\\\nX|main\tserver|192.0.2.4",
                pending.get(2).id + "|" + pending.get(2).epochMillis + "|SERVER_QUIT|Zoë\\\nX|main\tserver|192.0.2.4"),
                Db.rows("SELECT event_id, " + times + ", event_type, player_name, server_name, ip_address FROM " + table
                        + " ORDER BY occurred_at, event_type"));
        assertEquals(List.of(pending.get(1).id + "|" + pending.get(1).epochMillis + "|192.0.2.4|main\tserver"),
                Db.rows("SELECT event_id, " + times + ", ip_address, server_name FROM " + pingTable));
    }

    @Test
    void pingsAreWrittenToTheirOwnTableOnlyWhenLogPingsIsTrue() throws Exception {
        AuditLogger off = start("log-pings: false");
        off.recordPing(IP);
        assertFalse(Files.exists(dir.resolve("pending-events.journal")));
        off.stop();

        AuditLogger on = start("log-pings: true");
        on.recordPing(IP);
        on.stop();
        // A single row shows that the ping sent while log-pings was false wrote nothing.
        // main-server is the server name the test expects when the config gives none.
        assertEquals(List.of("192.0.2.4|main-server"), Db.rows("SELECT ip_address, server_name FROM " + pingTable));
    }

    @Test
    void aTableNameWithOtherCharactersStopsTheStart() {
        // The hyphen in audit-log makes start throw instead of using the name in SQL.
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> start("table-name: \"audit-log\""));
        assertEquals("Cannot initialize SimpleEventLogger: table names may contain only letters, digits and underscores",
                ex.getMessage());
    }
}
