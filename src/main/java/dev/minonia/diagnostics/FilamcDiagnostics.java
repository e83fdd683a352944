/*
 * Records development-only diagnostics in two log files under the game directory's logs folder: a
 * readable line log and a JSON-lines log, with each record also sent to the SLF4J logger.
 * initialize picks the mode from the FILAMC_ENVIRONMENT variable, or from the filamc.environment
 * property if that is blank, and installs the shared instance that current() returns. Until then,
 * current() gives a disabled instance whose event and failure calls return at once. Both calls
 * feed write, which builds an ordered record, masks sensitive values, and appends to both files
 * under one lock.
 */
package dev.minonia.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FilamcDiagnostics {
    private static final Logger LOGGER = LoggerFactory.getLogger("filamc-diagnostics");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Matches "bearer" in any case, then whitespace and a run of token characters, and the whole
     * match is replaced.
     */
    private static final Pattern BEARER = Pattern.compile("(?i)bearer\\s+[A-Za-z0-9._~+\\-/=]+");
    /**
     * Group 1 is the key word, group 2 the separator with optional quotes around ':' or '=', and
     * group 3 the value up to whitespace, a comma, a quote or a brace; sanitize keeps groups 1 and
     * 2, so "token=abc123" becomes "token=[REDACTED]".
     */
    private static final Pattern SENSITIVE_ASSIGNMENT = Pattern.compile("(?i)(token|secret|credential|authorization|private[_-]?key|fencing[_-]?token)([\\\"']?\\s*[:=]\\s*[\\\"']?)([^\\s,\\\"'}]+)");
    /**
     * Used with matches() on field keys, so any key containing one of these words anywhere, such
     * as "session_token" or "proof_hash", has its whole value replaced whatever its type.
     */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(token|secret|credential|authorization|private[_-]?key|fencing|invite[_-]?secret|proof).*");

    /**
     * Volatile so every thread calling current() sees the instance last set by initialize; starts
     * disabled so logging before initialization does nothing.
     */
    private static volatile FilamcDiagnostics instance = disabled();

    private final boolean enabled;
    private final Path readableLog;
    private final Path jsonLog;
    /**
     * Holding one lock across both appends keeps each record's pair of lines together, so the
     * readable and JSON files list records in the same order.
     */
    private final Object writeLock = new Object();

    private FilamcDiagnostics(boolean enabled, Path readableLog, Path jsonLog) {
        this.enabled = enabled;
        this.readableLog = readableLog;
        this.jsonLog = jsonLog;
    }

    /**
     * Each call replaces the shared instance. The environment and properties arguments are
     * dereferenced and must not be null.
     */
    public static FilamcDiagnostics initialize(Path gameDirectory, Map<String, String> environment, Properties properties) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        // firstNonBlank trims and lowercases, so " DEV " in the environment enables diagnostics
        // and overrides any property value.
        String configured = firstNonBlank(environment.get("FILAMC_ENVIRONMENT"), properties.getProperty("filamc.environment"));
        // Only "development" or "dev" enable diagnostics; null or any other value installs a
        // disabled instance.
        boolean enabled = "development".equalsIgnoreCase(configured) || "dev".equalsIgnoreCase(configured);
        Path logs = gameDirectory.toAbsolutePath().normalize().resolve("logs");
        instance = enabled
                ? new FilamcDiagnostics(true, logs.resolve("filamc-development.log"), logs.resolve("filamc-development.jsonl"))
                : disabled();
        // The first record written by a new instance states where its two files are.
        if (enabled) {
            instance.event("runtime", "diagnostics-enabled", null, Map.of(
                    "game_directory", gameDirectory.toAbsolutePath().normalize().toString(),
                    "readable_log", instance.readableLog.toString(),
                    "json_log", instance.jsonLog.toString()));
        }
        return instance;
    }

    public static FilamcDiagnostics current() {
        return instance;
    }

    public static String operationId(String prefix) {
        // Characters other than letters, digits, '_' and '-' become '-', so "world sync" gives
        // "world-sync-" plus a random UUID; a null or blank prefix gives "operation-".
        String safePrefix = prefix == null || prefix.isBlank() ? "operation" : prefix.replaceAll("[^a-zA-Z0-9_-]", "-");
        return safePrefix + "-" + UUID.randomUUID();
    }

    public boolean enabled() {
        return enabled;
    }

    public Path readableLog() {
        return readableLog;
    }

    public Path jsonLog() {
        return jsonLog;
    }

    public void event(String component, String stage, String operationId, Map<String, ?> fields) {
        write("INFO", component, stage, operationId, fields, null);
    }

    public void failure(String component, String stage, String operationId, Throwable failure, Map<String, ?> fields) {
        write("ERROR", component, stage, operationId, fields, failure);
    }

    private void write(
            String level,
            String component,
            String stage,
            String operationId,
            Map<String, ?> fields,
            Throwable failure) {
        // A disabled instance has null paths, so it must return here before any file work.
        if (!enabled) {
            return;
        }
        Instant now = Instant.now();
        // LinkedHashMap keeps insertion order: fixed fields come first, then caller fields. A
        // caller key equal to a fixed key, such as "level", overwrites that value but keeps its
        // place.
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("timestamp", now.toString());
        record.put("level", level);
        record.put("component", sanitize(component));
        record.put("stage", sanitize(stage));
        if (operationId != null) {
            record.put("operation_id", sanitize(operationId));
        }
        record.put("thread", Thread.currentThread().getName());
        if (fields != null) {
            // Keys matching SECRET_KEY lose their value entirely; other values go through
            // safeValue.
            fields.forEach((key, value) -> record.put(key, SECRET_KEY.matcher(key).matches() ? "[REDACTED]" : safeValue(value)));
        }
        if (failure != null) {
            record.put("error_type", failure.getClass().getName());
            record.put("error_message", sanitize(failure.getMessage()));
        }

        // The readable prefix already carries time, level, component, stage and operation, so
        // summarize leaves those out of the rest of the line.
        String prefix = "%s [%s] [%s/%s]%s ".formatted(now, level, component, stage, operationId == null ? "" : " [operation=" + operationId + "]");
        String readable = prefix + summarize(record) + System.lineSeparator();
        String sanitizedStack = "";
        if (failure != null) {
            StringWriter stack = new StringWriter();
            // The stack trace is captured as text and then sanitized, which also covers secrets in
            // the messages of chained causes.
            failure.printStackTrace(new PrintWriter(stack));
            sanitizedStack = sanitize(stack.toString());
            readable += sanitizedStack + System.lineSeparator();
        }

        // Formatting is done before taking the lock, so the lock covers only file I/O.
        synchronized (writeLock) {
            try {
                // The directory is created on every write, so a deleted logs folder comes back.
                Files.createDirectories(readableLog.getParent());
                Files.writeString(readableLog, readable, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                Files.writeString(jsonLog, GSON.toJson(record) + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception loggingFailure) {
                // Write errors are only logged and never reach the caller. If the first append
                // succeeds and the second fails, the readable log has a line that the JSON log
                // lacks.
                LOGGER.warn("FILAMC development diagnostics could not write log files: {}", loggingFailure.toString());
            }
        }

        if (failure == null) {
            LOGGER.info("FILAMC dev [{}] {} / {}: {}", operationId, component, stage, summarize(record));
        } else {
            // The game log gets the sanitized stack as text, never the raw Throwable.
            LOGGER.error("FILAMC dev [{}] {} / {}: {}{}{}", operationId, component, stage, summarize(record),
                    System.lineSeparator(), sanitizedStack);
        }
    }

    /**
     * Numbers, booleans and null stay typed in the JSON. Paths are made absolute and normalized,
     * and UUIDs become strings. Anything else is reduced to its String.valueOf text and sanitized.
     */
    private static Object safeValue(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Path path) {
            return path.toAbsolutePath().normalize().toString();
        }
        if (value instanceof UUID) {
            return value.toString();
        }
        return sanitize(String.valueOf(value));
    }

    private static String summarize(Map<String, Object> record) {
        // Works on a copy, so removing the header fields leaves the record written to the JSON log
        // untouched.
        Map<String, Object> summary = new LinkedHashMap<>(record);
        summary.remove("timestamp");
        summary.remove("level");
        summary.remove("component");
        summary.remove("stage");
        summary.remove("operation_id");
        summary.remove("thread");
        return sanitize(GSON.toJson(summary));
    }

    /**
     * Null becomes "". Bearer tokens are replaced first, then assignments: "Authorization: Bearer
     * abc" becomes "Authorization: Bearer [REDACTED]", and the second pass takes "Bearer" as the
     * value, giving "Authorization: [REDACTED] [REDACTED]".
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        String withoutBearer = BEARER.matcher(value).replaceAll("Bearer [REDACTED]");
        return SENSITIVE_ASSIGNMENT.matcher(withoutBearer).replaceAll("$1$2[REDACTED]");
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed and lowercased with
     * Locale.ROOT, or null if there is none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    private static FilamcDiagnostics disabled() {
        return new FilamcDiagnostics(false, null, null);
    }
}
