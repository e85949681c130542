/*
 * Records server join, quit and optional ping events durably and sends them to MySQL in batches on
 * a background thread. Each event is first appended to a local journal file and forced to disk,
 * then put on an in-memory queue. The writer thread drains that queue into batches, writes each
 * batch in one transaction, and deletes the journal once the queue is empty. start must run before
 * any record call, because it loads settings, sets the journal path and replays journaled events
 * left from an earlier run.
 */
package jp.cynolin.simpleeventlogger.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class AuditLogger {
    private final Path dataDirectory;
    private final Consumer<String> info;
    private final Consumer<String> warn;
    /**
     * Pending entries in arrival order; the writer takes from the head, and a failed batch is
     * pushed back onto the head so that order is kept.
     */
    private final LinkedBlockingDeque<AuditEntry> queue = new LinkedBlockingDeque<>();
    /**
     * Held across the journal write plus enqueue, and across journal deletion, so the file cannot
     * be deleted between an entry reaching the journal and reaching the queue.
     */
    private final Object journalLock = new Object();

    /**
     * Volatile because start and stop set it on the caller's thread while the writer thread reads
     * it.
     */
    private volatile boolean running;
    private Thread writer;
    /**
     * Null until start runs, so events recorded before start cannot be journaled.
     */
    private Path journal;

    private String jdbcUrl;
    private String user;
    private String password;
    private String table;
    private String pingTable;
    private String serverName;
    /**
     * Both are clamped to at least 1 in configure.
     */
    private int batchSize;
    private int retrySeconds;
    private boolean logPings;

    public AuditLogger(Path dataDirectory, Consumer<String> info, Consumer<String> warn) {
        this.dataDirectory = dataDirectory;
        this.info = info;
        this.warn = warn;
    }

    public void start() {
        try {
            Files.createDirectories(dataDirectory);
            Settings settings = Settings.load(dataDirectory.resolve("config.yml"));
            configure(settings);
            journal = dataDirectory.resolve("pending-events.journal");
            // Recovered entries enter the queue before the writer starts, so they are sent ahead
            // of any new event.
            replayJournal();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot initialize SimpleEventLogger: " + ex.getMessage(), ex);
        }
        // Reached only after initialization succeeds; on failure no writer thread is created.
        running = true;
        writer = new Thread(this::writeLoop, "SimpleEventLogger-MySQL");
        // As a daemon thread the writer does not keep the JVM alive on its own.
        writer.setDaemon(true);
        info.accept("Enabled. Recovered " + queue.size() + " pending audit event(s).");
        writer.start();
    }

    public void stop() {
        running = false;
        // The interrupt cuts short the one-second poll or a retry sleep; the loop still runs until
        // the queue is empty.
        if (writer != null) writer.interrupt();
        if (writer != null) {
            // Returns after five seconds even if entries remain; those are still in the journal
            // and are replayed on the next start.
            try { writer.join(5000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        }
    }

    public void recordJoin(String uuid, String name, SocketAddress remoteAddress) {
        record("SERVER_JOIN", uuid, name, remoteAddress);
    }

    public void recordQuit(String uuid, String name, SocketAddress remoteAddress) {
        record("SERVER_QUIT", uuid, name, remoteAddress);
    }

    public void recordPing(SocketAddress remoteAddress) {
        // Pings carry no player, so uuid and name are null; with log-pings off they are dropped
        // before reaching the journal.
        if (logPings) {
            append(new AuditEntry(UUID.randomUUID().toString(), Instant.now().toEpochMilli(),
                    "SERVER_PING", null, null, serverName, ip(remoteAddress)));
        }
    }

    private void record(String type, String uuid, String name, SocketAddress remoteAddress) {
        append(new AuditEntry(UUID.randomUUID().toString(), Instant.now().toEpochMilli(), type,
                uuid, name, serverName, ip(remoteAddress)));
    }

    private void configure(Settings settings) {
        jdbcUrl = "jdbc:mysql://" + settings.host + ":" + settings.port + "/" + settings.database
                + "?useSSL=" + settings.useSsl
                + "&requireSSL=" + settings.useSsl
                + "&verifyServerCertificate=" + settings.verifyCertificate
                + "&connectTimeout=" + settings.connectTimeout
                + "&socketTimeout=" + settings.socketTimeout
                + "&serverTimezone=UTC";
        user = settings.user;
        password = settings.password;
        // Table names are pasted into SQL inside backticks, so a name such as audit-log is
        // rejected here and start fails.
        table = safeTable(settings.table);
        pingTable = safeTable(settings.pingTable);
        serverName = settings.serverName;
        batchSize = Math.max(1, settings.batchSize);
        retrySeconds = Math.max(1, settings.retrySeconds);
        logPings = settings.logPings;
    }

    private static String safeTable(String table) {
        if (!table.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("table names may contain only letters, digits and underscores");
        }
        return table;
    }

    private static String ip(SocketAddress address) {
        // Any address that is not an InetSocketAddress yields null; an unresolved one has no
        // InetAddress, so its host string is used instead.
        if (!(address instanceof InetSocketAddress inet)) return null;
        return inet.getAddress() == null ? inet.getHostString() : inet.getAddress().getHostAddress();
    }

    private void append(AuditEntry entry) {
        try {
            synchronized (journalLock) {
                // The line is forced to disk before the entry is queued, so anything the writer
                // can take is already durable.
                byte[] bytes = (entry.encode() + "\n").getBytes(StandardCharsets.UTF_8);
                try (FileChannel channel = FileChannel.open(journal, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                    channel.write(ByteBuffer.wrap(bytes));
                    channel.force(true);
                }
                queue.add(entry);
            }
        } catch (IOException ex) {
            // On an I/O failure the entry is neither journaled nor queued, so the event is lost
            // apart from this warning.
            warn.accept("AUDIT EVENT NOT WRITTEN: " + ex.getMessage());
        }
    }

    private void replayJournal() throws IOException {
        if (!Files.exists(journal)) return;
        for (String line : Files.readAllLines(journal, StandardCharsets.UTF_8)) {
            // Entries that were already committed before the journal was deleted are sent again,
            // but INSERT IGNORE with event_id as primary key skips them.
            if (!line.trim().isEmpty()) queue.add(AuditEntry.decode(line));
        }
    }

    private void writeLoop() {
        // After stop the loop keeps going until the queue is drained.
        while (running || !queue.isEmpty()) {
            List<AuditEntry> batch = new ArrayList<>();
            try {
                // The one-second timeout lets the loop recheck running even when no events arrive.
                AuditEntry first = queue.poll(1, TimeUnit.SECONDS);
                if (first == null) continue;
                batch.add(first);
                // With batchSize 100 a batch holds the polled entry plus up to 99 more; with
                // batchSize 1 nothing extra is drained.
                queue.drainTo(batch, batchSize - 1);
                writeBatch(batch);
                // Runs only after a successful write, so a failed batch keeps its journal lines.
                compactJournalIfIdle();
            } catch (InterruptedException ignored) {
            } catch (Exception ex) {
                // Re-adding from last to first keeps order: for a batch A, B, C the head becomes
                // A, B, C again.
                for (int i = batch.size() - 1; i >= 0; i--) queue.addFirst(batch.get(i));
                warn.accept("MySQL write failed; retrying in " + retrySeconds + "s. " + ex.getMessage());
                try { Thread.sleep(retrySeconds * 1000L); } catch (InterruptedException ignored) { }
            }
        }
    }

    private void writeBatch(List<AuditEntry> batch) throws SQLException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password)) {
            // Events and pings in one batch commit together or roll back together.
            connection.setAutoCommit(false);
            List<AuditEntry> events = new ArrayList<>();
            List<AuditEntry> pings = new ArrayList<>();
            for (AuditEntry entry : batch) {
                if ("SERVER_PING".equals(entry.type)) pings.add(entry);
                else events.add(entry);
            }
            try {
                if (!events.isEmpty()) writeEventRows(connection, events);
                if (!pings.isEmpty()) writePingRows(connection, pings);
                connection.commit();
            } catch (SQLException ex) {
                // The rollback discards partial inserts before the exception reaches writeLoop,
                // which requeues the whole batch.
                connection.rollback();
                throw ex;
            }
        }
    }

    private void writeEventRows(Connection connection, List<AuditEntry> events) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Runs on every batch and creates the table only if it is absent.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + table + "` ("
                    + "event_id CHAR(36) NOT NULL, occurred_at TIMESTAMP(3) NOT NULL, "
                    + "event_type VARCHAR(32) NOT NULL, player_uuid CHAR(36) NOT NULL, "
                    + "player_name VARCHAR(16) NOT NULL, server_name VARCHAR(64) NOT NULL, "
                    + "ip_address VARCHAR(45) NULL, PRIMARY KEY (event_id), "
                    + "INDEX idx_player_time (player_uuid, occurred_at), INDEX idx_time (occurred_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
        // The parameter is epoch milliseconds divided by 1000.0, so 1500 becomes 1.5 seconds,
        // which TIMESTAMP(3) keeps to the millisecond.
        String sql = "INSERT IGNORE INTO `" + table + "` (event_id, occurred_at, event_type, player_uuid, player_name, server_name, ip_address) VALUES (?, FROM_UNIXTIME(? / 1000.0), ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (AuditEntry entry : events) {
                entry.bindEvent(statement);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void writePingRows(Connection connection, List<AuditEntry> pings) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + pingTable + "` ("
                    + "event_id CHAR(36) NOT NULL, occurred_at TIMESTAMP(3) NOT NULL, "
                    + "ip_address VARCHAR(45) NULL, server_name VARCHAR(64) NOT NULL, "
                    + "PRIMARY KEY (event_id), INDEX idx_ip_time (ip_address, occurred_at), "
                    + "INDEX idx_time (occurred_at)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
        String sql = "INSERT IGNORE INTO `" + pingTable + "` (event_id, occurred_at, ip_address, server_name) VALUES (?, FROM_UNIXTIME(? / 1000.0), ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (AuditEntry entry : pings) {
                // Placeholder order here differs from the event table: id, time, ip, then server
                // name.
                statement.setString(1, entry.id);
                statement.setLong(2, entry.epochMillis);
                statement.setString(3, entry.ipAddress);
                statement.setString(4, entry.serverName);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void compactJournalIfIdle() throws IOException {
        // The unlocked check skips locking in the common case; it is repeated under the lock
        // because append may queue an entry in between.
        if (!queue.isEmpty()) return;
        synchronized (journalLock) {
            if (queue.isEmpty() && Files.exists(journal)) Files.delete(journal);
        }
    }
}
