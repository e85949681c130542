/*
 * Tests how Settings.load reads config.yml: nested sections, quoting, comments, fallbacks for bad
 * values, and writing the default file when none exists.
 */
package jp.cynolin.simpleeventlogger.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir
    Path dir;

    @Test
    void sectionsQuotesCommentsAndFallbacks() throws Exception {
        Path config = dir.resolve("config.yml");
        // Covers several cases: a trailing # comment after a quoted value is dropped, a # inside
        // quotes is kept, an indented comment line is skipped, and the non-numeric port falls back
        // to 3306.
        Files.writeString(config, "# a comment\nmysql:\n  host: \"db.example\"  # a note\n  # an indented comment\n"
                + "  password: \"pa #ss\"\n  port: none\ntable-name: events\nbatch-size: 7\n");
        Settings settings = Settings.load(config);
        assertEquals("db.example", settings.host);
        assertEquals("pa #ss", settings.password);
        assertEquals(3306, settings.port);
        assertEquals("events", settings.table);
        assertEquals(7, settings.batchSize);
    }

    @Test
    void aMissingFileIsWrittenAsTheDefaultAndReadBack() throws Exception {
        Path config = dir.resolve("config.yml");
        // The file does not exist yet, so load writes the default file and then parses it.
        Settings settings = Settings.load(config);
        assertTrue(Files.readString(config).contains("mysql:\n  host: \"127.0.0.1\"\n"));
        assertEquals("127.0.0.1", settings.host);
        assertEquals("CHANGE_ME", settings.password);
        assertFalse(settings.logPings);
    }
}
