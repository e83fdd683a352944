/*
 * Sends one request to the core over a new TCP connection and decodes its reply. request builds a
 * JSON envelope with the protocol version, a random request ID, the auth token, the operation and
 * the payload, and writes it as a single newline-terminated line. It then half-closes the socket
 * and reads one response line, capped at the protocol size limit. The reply's version, request ID
 * and success flag are checked before its data is deserialized into the caller's type or its error
 * object is turned into a CoreException. Every failure inside the connection block records a
 * diagnostics event and surfaces as a CoreException.
 */
package dev.minonia.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.minonia.diagnostics.FilamcDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class IpcClient {
    /**
     * Uses snake_case names both when serializing payloads and when deserializing response data,
     * so a Java field worldName maps to world_name.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    private final CoreEndpoint endpoint;
    private final String authToken;
    private final Duration timeout;

    public IpcClient(CoreEndpoint endpoint, String authToken, Duration timeout) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        this.authToken = Objects.requireNonNull(authToken, "authToken");
        this.timeout = Objects.requireNonNull(timeout, "timeout");

        if (authToken.length() < 16) {
            throw new IllegalArgumentException("authToken is too short");
        }

        // A zero socket timeout means wait forever, so only positive durations are accepted.
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
    }

    /**
     * Casting to Type routes the call to the generic overload, so plain classes and parameterized
     * types share one envelope path.
     */
    public <T> T request(String operation, Object payload, Class<T> responseType) {
        return request(operation, payload, (Type) responseType);
    }

    public <T> T request(String operation, Object payload, Type responseType) {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(responseType, "responseType");

        // A new UUID on each call lets validateEnvelope detect a reply that belongs to a different
        // request.
        String requestId = UUID.randomUUID().toString();
        long started = System.nanoTime();
        FilamcDiagnostics diagnostics = FilamcDiagnostics.current();
        diagnostics.event(
            "rust-ipc",
            "request-started",
            requestId,
            Map.of("operation", operation, "endpoint", endpoint.address() + ":" + endpoint.port())
        );
        JsonObject envelope = new JsonObject();
        envelope.addProperty("protocol_version", Protocol.VERSION);
        envelope.addProperty("request_id", requestId);
        envelope.addProperty("auth_token", authToken);
        envelope.addProperty("operation", operation);
        // A null payload is sent as an empty JSON object rather than JSON null.
        envelope.add("payload", payload == null ? new JsonObject() : GSON.toJsonTree(payload));

        // The trailing newline delimits the message, and the size check below counts it, so the
        // whole encoded line must fit in MAX_MESSAGE_BYTES.
        byte[] bytes = (GSON.toJson(envelope) + "\n").getBytes(StandardCharsets.UTF_8);

        // This throw happens before the try block, so an oversized request records no failure
        // diagnostics.
        if (bytes.length > Protocol.MAX_MESSAGE_BYTES) {
            throw new CoreException(CoreErrorCode.IPC_FAILURE, "IPC request exceeds the size limit");
        }

        try (Socket socket = new Socket()) {
            // The socket timeouts take an int, so the millisecond count is clamped to
            // Integer.MAX_VALUE; for example, 30 seconds gives 30000.
            int timeoutMillis = Math.toIntExact(Math.min(timeout.toMillis(), Integer.MAX_VALUE));

            socket.connect(
                new InetSocketAddress(endpoint.address(), endpoint.port()),
                timeoutMillis
            );
            // Applies the same limit to each blocking read, so a stalled core produces
            // SocketTimeoutException instead of hanging the caller.
            socket.setSoTimeout(timeoutMillis);

            OutputStream output = socket.getOutputStream();

            output.write(bytes);
            output.flush();
            // Half-closing the output tells the core the request is complete, while the input side
            // stays open for the reply.
            socket.shutdownOutput();

            String responseText = readLineLimited(socket.getInputStream());
            // Only the first line is parsed; a reply that is not a JSON object throws
            // IllegalStateException, which the RuntimeException handler reports as an invalid
            // response.
            JsonObject response = JsonParser.parseString(responseText).getAsJsonObject();

            validateEnvelope(response, requestId);

            // The failure exception is thrown inside the try, so it passes through the
            // CoreException handler and is logged there with its code.
            if (!response.get("success").getAsBoolean()) {
                throw mapCoreError(response);
            }

            // When data is absent this is null, and Gson then returns null as the result.
            JsonElement data = response.get("data");

            diagnostics.event(
                "rust-ipc",
                "request-completed",
                requestId,
                Map.of(
                    "operation", operation,
                    "duration_ms", (System.nanoTime() - started) / 1_000_000L
                )
            );
            return GSON.fromJson(data, responseType);
        } catch (CoreException exception) {
            diagnostics.failure(
                "rust-ipc",
                "request-failed",
                requestId,
                exception,
                Map.of(
                    "operation", operation,
                    "duration_ms", (System.nanoTime() - started) / 1_000_000L,
                    "error_code", exception.code()
                )
            );
            throw exception;
        } catch (SocketTimeoutException exception) {
            diagnostics.failure(
                "rust-ipc",
                "request-timeout",
                requestId,
                exception,
                Map.of("operation", operation, "duration_ms", (System.nanoTime() - started) / 1_000_000L)
            );
            throw new CoreException(CoreErrorCode.TIMEOUT, "Core IPC request timed out", exception);
        } catch (IOException exception) {
            diagnostics.failure(
                "rust-ipc",
                "request-io-failed",
                requestId,
                exception,
                Map.of("operation", operation, "duration_ms", (System.nanoTime() - started) / 1_000_000L)
            );
            throw new CoreException(
                CoreErrorCode.IPC_FAILURE,
                "Core IPC is unavailable or was interrupted",
                exception
            );
        } catch (RuntimeException exception) {
            diagnostics.failure(
                "rust-ipc",
                "invalid-response",
                requestId,
                exception,
                Map.of("operation", operation, "duration_ms", (System.nanoTime() - started) / 1_000_000L)
            );
            throw new CoreException(
                CoreErrorCode.IPC_FAILURE,
                "Core returned an invalid IPC response",
                exception
            );
        }
    }

    // Reads one newline-terminated response, failing once it grows past the message limit.
    private static String readLineLimited(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The loop lets the buffer reach MAX_MESSAGE_BYTES + 1 bytes, one past the limit. With a
        // limit of 4, a fifth non-newline byte grows the buffer to 5 and the check below throws,
        // while a newline read at size 4 breaks cleanly.
        while (buffer.size() <= Protocol.MAX_MESSAGE_BYTES) {
            int next = input.read();

            // End of stream ends the line as a newline would, unless nothing was read, which means
            // the core closed without replying.
            if (next == -1) {
                if (buffer.size() == 0) {
                    throw new IOException("connection closed before response");
                }

                break;
            }

            if (next == '\n') {
                break;
            }

            buffer.write(next);
        }

        if (buffer.size() > Protocol.MAX_MESSAGE_BYTES) {
            throw new IOException("response exceeds size limit");
        }

        // Bytes are decoded only after the whole line is collected, so multi-byte UTF-8 characters
        // are never split.
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Version is checked first, so a reply from an incompatible core reports UNSUPPORTED_VERSION
     * even if other fields also differ. For success, only its presence and its being a primitive
     * are checked here; the caller reads its value.
     */
    private static void validateEnvelope(JsonObject response, String requestId) {
        if (
            !response.has("protocol_version") ||
            response.get("protocol_version").getAsInt() != Protocol.VERSION
        ) {
            throw new CoreException(
                CoreErrorCode.UNSUPPORTED_VERSION,
                "Core returned an incompatible IPC protocol version"
            );
        }

        // A mismatched ID means the reply does not answer this request, so it is rejected rather
        // than decoded.
        if (
            !response.has("request_id") ||
            !requestId.equals(response.get("request_id").getAsString())
        ) {
            throw new CoreException(
                CoreErrorCode.IPC_FAILURE,
                "Core IPC response ID did not match the request"
            );
        }

        if (!response.has("success") || !response.get("success").isJsonPrimitive()) {
            throw new CoreException(
                CoreErrorCode.IPC_FAILURE,
                "Core IPC response is missing its result status"
            );
        }
    }

    /**
     * Builds, but does not throw, the exception for a failure reply, and missing fields fall back
     * to defaults. For example, an error of {"code":"lease_conflict","retryable":true} yields
     * LEASE_CONFLICT, retryable true and the message "Core operation failed".
     */
    private static CoreException mapCoreError(JsonObject response) {
        if (!response.has("error") || !response.get("error").isJsonObject()) {
            return new CoreException(
                CoreErrorCode.IPC_FAILURE,
                "Core returned an unstructured failure"
            );
        }

        JsonObject error = response.getAsJsonObject("error");

        String code = error.has("code")
            ? error.get("code").getAsString()
            : "internal";

        String message = error.has("message")
            ? error.get("message").getAsString()
            : "Core operation failed";

        boolean retryable = error.has("retryable")
            && error.get("retryable").getAsBoolean();

        // Null when absent; any JSON shape is passed through unchanged.
        JsonElement details = error.get("details");

        return new CoreException(
            CoreErrorCode.fromWire(code),
            message,
            retryable,
            details
        );
    }
}
