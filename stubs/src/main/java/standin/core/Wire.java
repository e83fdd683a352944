// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// Wire helpers: snake_case JSON, one-line messages, state files, payload access and errors.
package standin.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.*;

import java.io.*;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;

final class Wire {
    /** The same naming as the mod's IpcClient, so the mod's records read and write unchanged. */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Wire() {
    }

    static CoreException fail(CoreErrorCode code, String message) {
        return new CoreException(code, message);
    }

    static CoreException retryable(CoreErrorCode code, String message) {
        return new CoreException(code, message, true, null);
    }

    static String now() {
        return Instant.now().toString();
    }

    static String later(long millis) {
        return Instant.now().plusMillis(millis).toString();
    }

    static boolean expired(String instant) {
        return instant == null || Instant.parse(instant).isBefore(Instant.now());
    }

    static void log(String message) {
        System.err.println(Instant.now() + " [sharedworld-core] " + message);
    }

    /** A map that, unlike Map.of, accepts null values (Gson then leaves those keys out). */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static JsonObject error(CoreException failure) {
        JsonObject error = new JsonObject();
        error.addProperty("code", failure.code().name());
        error.addProperty("message", failure.getMessage() == null ? failure.code().name() : failure.getMessage());
        error.addProperty("retryable", failure.retryable());
        return error;
    }

    static CoreException fromError(JsonObject error) {
        CoreErrorCode code;
        try {
            code = CoreErrorCode.valueOf(error.get("code").getAsString());
        } catch (RuntimeException unknown) {
            code = CoreErrorCode.INTERNAL;
        }
        boolean retryable = error.has("retryable") && error.get("retryable").getAsBoolean();
        return new CoreException(code, error.has("message") ? error.get("message").getAsString() : code.name(), retryable, null);
    }

    /** Reads one newline-terminated line of at most limit bytes; null at end of stream. */
    static String readLine(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int next;
        while ((next = in.read()) != -1 && next != '\n') {
            if (line.size() >= limit) {
                throw new IOException("message exceeds the size limit");
            }
            line.write(next);
        }
        return next == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    static void writeLine(OutputStream out, Object value) throws IOException {
        out.write((GSON.toJson(value) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static <T> T readFile(Path file, Type type) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return GSON.fromJson(Files.readString(file), type);
        } catch (IOException | RuntimeException exception) {
            throw fail(CoreErrorCode.METADATA_CORRUPTION, "Cannot read " + file + ": " + exception.getMessage());
        }
    }

    /** Writes beside the target and moves it into place, so a crash never leaves half a file. */
    static void writeFile(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp-" + token().substring(0, 8));
            Files.writeString(temp, GSON.toJson(value));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot write " + file + ": " + exception.getMessage());
        }
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A copy of a session with a new state, lease expiry or gameplay endpoint (null keeps the old one). */
    static ActiveSessionInfo with(ActiveSessionInfo s, String state, String leaseExpiresAt, GameplayPeerEndpoint gameplay) {
        return new ActiveSessionInfo(s.protocolVersion(), s.worldId(), s.sessionId(), s.epoch(), s.hostDeviceId(),
                s.startingSnapshotId(), state == null ? s.state() : state,
                s.createdAt(), leaseExpiresAt == null ? s.leaseExpiresAt() : leaseExpiresAt,
                gameplay == null ? s.gameplayEndpoint() : gameplay);
    }

    /** Typed access to a request payload; a missing or mistyped key is MALFORMED_REQUEST. */
    record Args(JsonObject json) {
        String str(String key) {
            String value = opt(key);
            if (value == null || value.isBlank()) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "Missing " + key);
            }
            return value;
        }

        String opt(String key) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            if (!value.isJsonPrimitive()) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, key + " must be a string");
            }
            return value.getAsString();
        }

        long num(String key) {
            Long value = optNum(key);
            if (value == null) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "Missing " + key);
            }
            return value;
        }

        Long optNum(String key) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            try {
                return value.getAsLong();
            } catch (RuntimeException exception) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, key + " must be a number");
            }
        }

        boolean bool(String key, boolean fallback) {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        }

        <T> T get(String key, Type type) {
            T value = opt(key, type);
            if (value == null) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "Missing " + key);
            }
            return value;
        }

        <T> T opt(String key, Type type) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            try {
                return GSON.fromJson(value, type);
            } catch (RuntimeException exception) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, key + " is malformed: " + exception.getMessage());
            }
        }
    }
}
