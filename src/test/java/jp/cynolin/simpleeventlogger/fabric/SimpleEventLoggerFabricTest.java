/*
 * Runs ExampleServer end to end with one player, through the mod's real entrypoint and the shared
 * minecraft_audit_log table. It checks that the default config was written, that no journal is
 * left after stopping, and that the join and the quit became rows.
 */
package jp.cynolin.simpleeventlogger.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import example.ExampleServer;
import jp.cynolin.simpleeventlogger.Db;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleEventLoggerFabricTest {
    @TempDir
    Path run;

    @Test
    void joinAndQuitThroughTheEntrypointBecomeRowsAndStoppingDrainsTheQueue() throws Exception {
        // A random name lets the WHERE clause pick only this run's rows out of the shared table.
        String name = "T" + UUID.randomUUID().toString().substring(0, 12);
        ExampleServer.main(new String[] {run.toString(), name + "@203.0.113.9"});

        Path dir = run.resolve("config").resolve("SimpleEventLogger");
        assertTrue(Files.readString(dir.resolve("config.yml")).contains("table-name: \"minecraft_audit_log\""));
        // A journal left after stopping would mean events were not delivered before shutdown.
        assertFalse(Files.exists(dir.resolve("pending-events.journal")));
        // Uses the same offline UUID derivation as ExampleServer. getBytes() uses the default
        // charset, which matches UTF-8 here because the name is ASCII.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
        assertEquals(List.of("SERVER_JOIN|" + uuid + "|main-server|203.0.113.9", "SERVER_QUIT|" + uuid + "|main-server|203.0.113.9"),
                Db.rows("SELECT event_type, player_uuid, server_name, ip_address FROM minecraft_audit_log"
                        + " WHERE player_name = ? ORDER BY occurred_at, event_type", name));
    }
}
