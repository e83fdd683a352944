/*
 * Checks that FilamcDiagnostics writes only in the development environment, accepting a padded,
 * capitalized FILAMC_ENVIRONMENT value. It also checks that secrets in fields, free text and
 * exception messages become [REDACTED] in three places: the readable log, the JSON-lines log and
 * the game log on standard error. A staging value given as a system property writes nothing at
 * all.
 */
package dev.minonia.diagnostics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilamcDiagnosticsTest {
    @TempDir
    Path game;

    @AfterEach
    void disable() {
        // Initializes again with no environment setting after each test, so a development setup
        // does not carry over to other tests.
        FilamcDiagnostics.initialize(game, Map.of(), new Properties());
    }

    @Test
    void developmentEventsGoToBothLogsWithSecretsRedacted() throws Exception {
        FilamcDiagnostics diagnostics = FilamcDiagnostics.initialize(game, Map.of("FILAMC_ENVIRONMENT", " Development "), new Properties());
        diagnostics.event("test", "secrets", "op-1", Map.of(
                "invite_secret", "s3cret-value",
                "note", "Authorization: Bearer abc.def-123 and token=tok-999",
                "world", game.resolve("saves/../saves/W")));
        // The game log (slf4j-simple writes to System.err) gets the failure's stack sanitized too.
        PrintStream err = System.err;
        ByteArrayOutputStream gameLog = new ByteArrayOutputStream();
        // Swapped only around the failure call so its game-log output, stack included, can be
        // scanned; finally puts the real stream back even if the call throws.
        System.setErr(new PrintStream(gameLog, true));
        try {
            diagnostics.failure("test", "failed", null, new IllegalStateException("refresh_token: xyz-777"), Map.of());
        } finally {
            System.setErr(err);
        }

        String readable = Files.readString(game.resolve("logs/filamc-development.log"));
        String json = Files.readString(game.resolve("logs/filamc-development.jsonl"));
        for (String log : new String[] {readable, json, gameLog.toString()}) {
            assertTrue(log.contains("[REDACTED]"), log);
            for (String secret : new String[] {"s3cret-value", "abc.def-123", "tok-999", "xyz-777"}) {
                assertFalse(log.contains(secret), secret + " leaked: " + log);
            }
        }
        // The world path saves/../saves/W must appear in normalized form as saves/W.
        assertTrue(json.contains(game.resolve("saves/W").toString()), json);
        assertTrue(json.lines().count() >= 3, json);
    }

    @Test
    void otherEnvironmentsWriteNothing() {
        // A value other than development turns diagnostics off, and not even the logs directory
        // gets created.
        FilamcDiagnostics diagnostics = FilamcDiagnostics.initialize(game, Map.of(),
                properties("filamc.environment", "staging"));
        diagnostics.event("test", "ignored", null, Map.of("k", "v"));
        assertFalse(diagnostics.enabled());
        assertFalse(Files.exists(game.resolve("logs")));
    }

    private static Properties properties(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        return properties;
    }
}
