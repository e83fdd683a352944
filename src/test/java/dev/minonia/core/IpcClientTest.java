/*
 * Tests IpcClient against FakeCore, a loopback ServerSocket served by a virtual thread. For each
 * connection the thread reads one newline-terminated JSON request, queues it, counts the
 * connection and the request's wire size, then writes whatever the test's reply function returns.
 * The tests cover the request envelope fields, replies refused for their version or request id,
 * and the 1 MiB limit in both directions. They also cover error-code mapping and the difference
 * between a Core that stays silent and one that is not listening. Each FakeCore is opened with
 * try-with-resources, and closing it closes the socket and ends the accept loop.
 */
package dev.minonia.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** The envelope rules of one Core IPC request: what is sent, and which replies are refused. */
class IpcClientTest {
    /**
     * Sent as auth_token in every request envelope, as asserted in the first test.
     */
    private static final String TOKEN = "test-token-0123456789";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /**
     * Its camelCase components are expected on the wire as world_id and chunk_count.
     */
    record Sample(String worldId, int chunkCount) {
    }

    /** A Core stand-in on 127.0.0.1:0: reads one request line per connection and answers it. */
    private static final class FakeCore implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Lets the test thread poll, with a timeout, for the requests the server thread has
         * parsed.
         */
        final BlockingQueue<JsonObject> requests = new LinkedBlockingQueue<>();
        final AtomicInteger connections = new AtomicInteger();
        final AtomicInteger lastRequestBytes = new AtomicInteger();

        FakeCore(Function<JsonObject, String> reply) throws IOException {
            // Once close() shuts the socket, accept throws, the exception is swallowed, and the
            // loop condition ends the thread.
            Thread.ofVirtual().start(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        connections.incrementAndGet();
                        var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                        String line = reader.readLine();
                        // Adds 1 for the newline that readLine strips, so the count is the full
                        // size on the wire; a connection closed before any line arrives makes line
                        // null and falls into the catch.
                        lastRequestBytes.set(line.getBytes(UTF_8).length + 1);
                        JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                        requests.add(request);
                        String answer = reply.apply(request);
                        // A null answer writes nothing, so the socket closes at the end of the try
                        // and the client reads end of stream.
                        if (answer != null) {
                            socket.getOutputStream().write(answer.getBytes(UTF_8));
                        }
                    } catch (Exception ignored) {
                        // the client gave up or the test ended
                    }
                }
            });
        }

        IpcClient client(Duration timeout) {
            return new IpcClient(new CoreEndpoint(InetAddress.getLoopbackAddress(), server.getLocalPort()), TOKEN, timeout);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /**
     * Builds a newline-terminated reply envelope; rest is spliced in raw, so callers supply the
     * success, data or error fields.
     */
    private static String reply(int version, String requestId, String rest) {
        return "{\"protocol_version\":" + version + ",\"request_id\":\"" + requestId + "\"," + rest + "}\n";
    }

    private static String id(JsonObject request) {
        return request.get("request_id").getAsString();
    }

    /**
     * Uses a fresh FakeCore for a single health request with a null payload and returns the
     * exception it throws.
     */
    private static CoreException failure(Function<JsonObject, String> answer) throws IOException {
        try (FakeCore core = new FakeCore(answer)) {
            return assertThrows(CoreException.class, () -> core.client(TIMEOUT).request("health", null, Map.class));
        }
    }

    @Test
    void requestCarriesVersionTokenAndSnakeCasePayloadOnItsOwnConnection() throws Exception {
        try (FakeCore core = new FakeCore(request -> reply(1, id(request),
                "\"success\":true,\"data\":{\"world_id\":\"w2\",\"chunk_count\":5}"))) {
            IpcClient client = core.client(TIMEOUT);

            // The payload w1/3 goes out in snake case, and the reply data w2/5 decodes back into a
            // Sample.
            assertEquals(new Sample("w2", 5), client.request("inspect_world", new Sample("w1", 3), Sample.class));
            client.request("health", null, Sample.class);

            JsonObject first = core.requests.poll(5, TimeUnit.SECONDS);
            JsonObject second = core.requests.poll(5, TimeUnit.SECONDS);
            assertEquals(1, first.get("protocol_version").getAsInt());
            assertEquals(TOKEN, first.get("auth_token").getAsString());
            assertEquals("inspect_world", first.get("operation").getAsString());
            assertEquals(JsonParser.parseString("{\"world_id\":\"w1\",\"chunk_count\":3}"), first.get("payload"));
            assertEquals(new JsonObject(), second.get("payload"), "a null payload is sent as {}");
            // request_id must be a UUID; fromString throws if it is not.
            UUID.fromString(id(first));
            assertNotEquals(id(first), id(second));
            // Two requests used two connections, so each request opens its own socket.
            assertEquals(2, core.connections.get());
        }
        // The token never leaves the loopback interface.
        assertThrows(IllegalArgumentException.class,
                () -> new CoreEndpoint(InetAddress.getByAddress(new byte[] {10, 0, 0, 1}), 8080));
    }

    @Test
    void repliesWithAnotherVersionOrAnotherRequestIdAreRefused() throws Exception {
        // In order: version 2 and a missing version give UNSUPPORTED_VERSION, while a foreign
        // request id, a missing success flag, non-JSON text and no reply at all give IPC_FAILURE.
        Map<Function<JsonObject, String>, CoreErrorCode> cases = new LinkedHashMap<>();
        cases.put(request -> reply(2, id(request), "\"success\":true,\"data\":{}"), CoreErrorCode.UNSUPPORTED_VERSION);
        cases.put(request -> "{\"request_id\":\"" + id(request) + "\",\"success\":true}\n", CoreErrorCode.UNSUPPORTED_VERSION);
        cases.put(request -> reply(1, UUID.randomUUID().toString(), "\"success\":true,\"data\":{}"), CoreErrorCode.IPC_FAILURE);
        cases.put(request -> reply(1, id(request), "\"data\":{}"), CoreErrorCode.IPC_FAILURE);
        cases.put(request -> "not json\n", CoreErrorCode.IPC_FAILURE);
        cases.put(request -> null, CoreErrorCode.IPC_FAILURE);

        for (var entry : cases.entrySet()) {
            assertEquals(entry.getValue(), failure(entry.getKey()).code());
        }
        // A reply without data still fails first on its request id "other", with a message naming
        // the mismatch.
        assertTrue(failure(request -> reply(1, "other", "\"success\":true")).getMessage().contains("ID did not match"));
    }

    @Test
    void messagesOfOneMebibyteIncludingTheRequestNewlinePassAndOneByteMoreFails() throws Exception {
        int max = Protocol.MAX_MESSAGE_BYTES;
        JsonObject shape = new JsonObject();
        shape.addProperty("protocol_version", 1);
        shape.addProperty("request_id", UUID.randomUUID().toString());
        shape.addProperty("auth_token", TOKEN);
        shape.addProperty("operation", "op");
        // Mimics a request with an empty-string payload. Its compact JSON length plus one newline
        // is the fixed overhead, so a payload of max - requestOverhead ASCII characters makes the
        // request exactly max bytes.
        shape.addProperty("payload", "");
        int requestOverhead = new Gson().toJson(shape).length() + 1;

        // The reply to a one-character payload is one byte too long; every other reply is exactly 1 MiB.
        Function<JsonObject, String> head = request -> "{\"protocol_version\":1,\"request_id\":\""
                + id(request) + "\",\"success\":true,\"data\":\"";
        // Adds 2 for the closing quote and brace. The reply line is then exactly max bytes before
        // its newline, and the shape's UUID has the same length as any request's UUID.
        int replyOverhead = head.apply(shape).length() + 2;
        // One extra filler character is added only when the payload is one character long, which
        // is how the last request provokes an oversized reply.
        try (FakeCore core = new FakeCore(request -> head.apply(request)
                + "a".repeat(max - replyOverhead + (request.get("payload").getAsString().length() == 1 ? 1 : 0))
                + "\"}\n")) {
            IpcClient client = core.client(TIMEOUT);

            // The request, including its newline, measures exactly max bytes on the wire and is
            // sent, and the max-byte reply is decoded in full.
            String full = client.request("op", "a".repeat(max - requestOverhead), String.class);
            assertEquals(max, core.lastRequestBytes.get());
            assertEquals(max - replyOverhead, full.length(), "a reply line of exactly 1 MiB is accepted");

            // One more payload character makes the request one byte too large, so it is refused
            // before connecting and the connection count stays at 1.
            CoreException tooLargeRequest = assertThrows(CoreException.class,
                    () -> client.request("op", "a".repeat(max - requestOverhead + 1), String.class));
            assertEquals(CoreErrorCode.IPC_FAILURE, tooLargeRequest.code());
            assertEquals("IPC request exceeds the size limit", tooLargeRequest.getMessage());
            assertEquals(1, core.connections.get(), "an oversized request is never sent");

            // The request is tiny, but its one-character payload gets a reply of max + 1 bytes,
            // which is refused with the size error as the cause.
            CoreException tooLargeReply = assertThrows(CoreException.class,
                    () -> client.request("op", "a", String.class));
            assertEquals(CoreErrorCode.IPC_FAILURE, tooLargeReply.code());
            assertEquals("response exceeds size limit", tooLargeReply.getCause().getMessage());
        }
    }

    @Test
    void errorRepliesMapToCoreErrorCodes() throws Exception {
        // The lowercase code world_not_found maps to WORLD_NOT_FOUND, and the error's message,
        // retryable flag and details are all carried over.
        CoreException mapped = failure(request -> reply(1, id(request), "\"success\":false,\"error\":"
                + "{\"code\":\"world_not_found\",\"message\":\"World w1 is gone\",\"retryable\":true,"
                + "\"details\":{\"world_id\":\"w1\"}}"));
        assertEquals(CoreErrorCode.WORLD_NOT_FOUND, mapped.code());
        assertEquals("World w1 is gone", mapped.getMessage());
        assertTrue(mapped.retryable());
        assertEquals("w1", mapped.details().getAsJsonObject().get("world_id").getAsString());

        // The uppercase form LEASE_CONFLICT is recognised as well.
        assertEquals(CoreErrorCode.LEASE_CONFLICT, failure(request -> reply(1, id(request),
                "\"success\":false,\"error\":{\"code\":\"LEASE_CONFLICT\",\"message\":\"m\"}")).code());

        // An unknown code falls back to INTERNAL but keeps Core's message.
        CoreException unknown = failure(request -> reply(1, id(request),
                "\"success\":false,\"error\":{\"code\":\"quantum_flux\",\"message\":\"new failure\"}"));
        assertEquals(CoreErrorCode.INTERNAL, unknown.code());
        assertEquals("new failure", unknown.getMessage());

        // An empty error object gives the defaults: INTERNAL, "Core operation failed", not
        // retryable and no details.
        CoreException bare = failure(request -> reply(1, id(request), "\"success\":false,\"error\":{}"));
        assertEquals(List.of(CoreErrorCode.INTERNAL, "Core operation failed"), List.of(bare.code(), bare.getMessage()));
        assertFalse(bare.retryable());
        assertNull(bare.details());

        // A failure with no error field, or with an error that is a plain string, is treated as an
        // IPC_FAILURE rather than a Core error.
        for (String unstructured : List.of("\"success\":false", "\"success\":false,\"error\":\"boom\"")) {
            CoreException failure = failure(request -> reply(1, id(request), unstructured));
            assertEquals(CoreErrorCode.IPC_FAILURE, failure.code());
            assertEquals("Core returned an unstructured failure", failure.getMessage());
        }
    }

    @Test
    void aSilentCoreTimesOutWhileAnAbsentOneIsUnavailable() throws Exception {
        // The fake Core holds the connection for 3 seconds and then writes nothing, so only the
        // client's 200 ms timeout can end the call.
        try (FakeCore core = new FakeCore(request -> {
            try {
                Thread.sleep(3_000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            return null;
        })) {
            long started = System.nanoTime();
            CoreException timeout = assertThrows(CoreException.class,
                    () -> core.client(Duration.ofMillis(200)).request("health", null, Map.class));
            assertEquals(CoreErrorCode.TIMEOUT, timeout.code());
            // Finishing under 2 seconds shows the timeout fired instead of the client waiting for
            // the socket to close.
            assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2));
        }

        int closedPort;
        // Binds an ephemeral port and releases it at once, so nothing is expected to be listening
        // there when the client connects.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        IpcClient absent = new IpcClient(new CoreEndpoint(InetAddress.getLoopbackAddress(), closedPort), TOKEN, TIMEOUT);
        // A refused connection is reported as IPC_FAILURE, not TIMEOUT.
        assertEquals(CoreErrorCode.IPC_FAILURE,
                assertThrows(CoreException.class, () -> absent.request("health", null, Map.class)).code());
    }
}
