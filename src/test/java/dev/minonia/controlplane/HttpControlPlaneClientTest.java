/*
 * Runs HttpControlPlaneClient against a JDK HttpServer on a loopback port. The server's one
 * handler records each request's method, path and Authorization header in requests, then answers
 * from the swappable backend function. Tests reassign backend to script replies, then check the
 * recorded request sequence and which bearer token each call carried. They also check how HTTP
 * statuses, error bodies and response sizes become CoreException codes, messages and retryable
 * flags. Before each test a fresh server and client are created, and after it the server is
 * stopped.
 */
package dev.minonia.controlplane;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.DeviceRegistrationProof;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** How the backend client authenticates its requests and turns backend answers into CoreExceptions. */
class HttpControlPlaneClientTest {
    /**
     * One mebibyte, 1,048,576 bytes: the response size the last test accepts exactly and refuses
     * one byte over.
     */
    private static final int MAX = 1024 * 1024;
    private static final UUID ACCOUNT = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID DEVICE = UUID.fromString("00000000-0000-0000-0000-00000000000d");
    private static final DeviceRegistrationProof PROOF = new DeviceRegistrationProof("user",
            new DeviceIdentity(1, "device", "key", "now"), "Minecraft device", "device-nonce", "signature");

    record Reply(int status, String body) {
    }

    private HttpServer server;
    /** Each request as "METHOD /path Authorization-header". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it; the
     * default answers 204 with no body.
     */
    private volatile Function<String, Reply> backend = path -> new Reply(204, "");
    private HttpControlPlaneClient client;

    @BeforeEach
    void startBackend() throws IOException {
        // Port 0 lets the system pick a free port, which the client's base URI then reads back
        // from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String concatenation turns a missing Authorization header into "null", which the
            // expected request log relies on.
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            Reply reply = backend.apply(path);
            byte[] body = reply.body().getBytes(UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Uses the three-argument config with the development account "alice" and a 5-second
        // timeout.
        client = new HttpControlPlaneClient(new BackendConfig(
                URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "alice", Duration.ofSeconds(5)));
    }

    @AfterEach
    void stopBackend() {
        server.stop(0);
    }

    private static String login(String token) {
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"account_id\":\"" + ACCOUNT + "\",\"username\":\"alice\"}";
    }

    private static CoreException failure(Executable call) {
        return assertThrows(CoreException.class, call);
    }

    @Test
    void theBearerTokenFollowsLoginAndDeviceRegistrationAndSurvivesAFailedReauthentication() {
        // Before any login both calls fail with UNAUTHORIZED without contacting the server, as the
        // next assertion checks.
        assertEquals(CoreErrorCode.UNAUTHORIZED, failure(client::devices).code());
        assertEquals(CoreErrorCode.UNAUTHORIZED, failure(client::accountId).code());
        assertTrue(requests.isEmpty(), "nothing is sent without a token");

        // A device POST is told apart from a GET through requests.getLast(), because the handler
        // records the current request before calling backend.
        backend = path -> path.endsWith("/dev/auth/login") ? new Reply(200, login("login-token"))
                : path.endsWith("/api/v1/devices") && requests.getLast().startsWith("POST")
                        ? new Reply(201, "{\"device\":{\"device_id\":\"" + DEVICE + "\"},"
                                + "\"authentication\":{\"access_token\":\"device-token\"}}")
                        : new Reply(200, "[]");
        // The login token authorises the first GET and the registration POST. After registration,
        // the device token from the 201 reply replaces it for later calls.
        client.developmentLogin("alice");
        client.devices();
        client.registerDevice(PROOF);
        client.devices();
        assertEquals(ACCOUNT, client.accountId());
        assertEquals(DEVICE, client.deviceId());

        // Reauthentication logs in again, so it needs a fresh login token, then its device POST is
        // answered with HTTP 503 and DEVICE_REVOKED.
        backend = path -> path.endsWith("/dev/auth/login") ? new Reply(200, login("fresh-login-token"))
                : path.endsWith("/api/v1/devices") && requests.getLast().startsWith("POST")
                        ? new Reply(503, "{\"code\":\"DEVICE_REVOKED\",\"message\":\"revoked\"}")
                        : new Reply(200, "[]");
        assertEquals(CoreErrorCode.DEVICE_REVOKED, failure(() -> client.reauthenticateDevice("alice", PROOF)).code());
        // After the failed reauthentication, this GET still carries device-token, so the failure
        // did not discard the working token.
        client.devices();

        // The two logins send no Authorization header, and the reauthentication POST uses the
        // fresh login token rather than the device token.
        assertEquals(List.of(
                "POST /api/v1/dev/auth/login null",
                "GET /api/v1/devices Bearer login-token",
                "POST /api/v1/devices Bearer login-token",
                "GET /api/v1/devices Bearer device-token",
                "POST /api/v1/dev/auth/login null",
                "POST /api/v1/devices Bearer fresh-login-token",
                "GET /api/v1/devices Bearer device-token"), requests);
    }

    @Test
    void developmentLoginIsRefusedOutsideTheDevelopmentProfile() {
        // The four-argument config fixes the STAGING profile, in which both development login and
        // reauthentication fail with UNAUTHORIZED.
        var staging = new HttpControlPlaneClient(new BackendConfig(ClientEnvironment.STAGING.backend(), "launcher",
                Duration.ofSeconds(1), ClientEnvironment.STAGING));
        assertEquals(CoreErrorCode.UNAUTHORIZED, failure(() -> staging.developmentLogin("alice")).code());
        assertEquals(CoreErrorCode.UNAUTHORIZED, failure(() -> staging.reauthenticateDevice("alice", PROOF)).code());
    }

    @Test
    void backendErrorCodesMapToCoreErrorCodes() {
        // Backend codes are matched exactly: each known code maps to its CoreErrorCode, while an
        // unknown code and the lowercase "world_not_found" fall back to INTERNAL.
        Map<String, CoreErrorCode> codes = new LinkedHashMap<>();
        for (String code : List.of("AUTHENTICATION_REQUIRED", "ACCOUNT_MISMATCH", "IDENTITY_LOOKUP_DENIED", "LAUNCHER_BOOTSTRAP_INVALID")) {
            codes.put(code, CoreErrorCode.UNAUTHORIZED);
        }
        codes.put("DEVICE_REVOKED", CoreErrorCode.DEVICE_REVOKED);
        codes.put("MEMBERSHIP_DENIED", CoreErrorCode.MEMBERSHIP_DENIED);
        codes.put("OWNER_REQUIRED", CoreErrorCode.MEMBERSHIP_DENIED);
        codes.put("STALE_MEMBERSHIP_REVISION", CoreErrorCode.STALE_MEMBERSHIP);
        codes.put("LEASE_CONFLICT", CoreErrorCode.LEASE_CONFLICT);
        codes.put("AUTHORITY_LOST", CoreErrorCode.AUTHORITY_LOST);
        codes.put("STALE_SNAPSHOT", CoreErrorCode.CANONICAL_REJECTED);
        codes.put("CANONICAL_REJECTED", CoreErrorCode.CANONICAL_REJECTED);
        codes.put("INVITATION_EXPIRED", CoreErrorCode.INVITATION_EXPIRED);
        for (String code : List.of("INVITATION_SECRET_INVALID", "INVITATION_NOT_PENDING", "INVITATION_NOT_FOUND")) {
            codes.put(code, CoreErrorCode.INVITATION_INVALID);
        }
        codes.put("WORLD_NOT_FOUND", CoreErrorCode.WORLD_NOT_FOUND);
        codes.put("SESSION_NOT_FOUND", CoreErrorCode.SESSION_NOT_FOUND);
        for (String code : List.of("INVALID_SIGNAL", "INVALID_SIGNAL_RECIPIENT", "INVALID_SIGNAL_KIND",
                "SIGNAL_RECIPIENT_DENIED", "SIGNAL_TOO_LARGE")) {
            codes.put(code, CoreErrorCode.SIGNALING_UNAVAILABLE);
        }
        for (String code : List.of("RELAY_UNAVAILABLE", "INVALID_RELAY_PEER", "RELAY_PEER_DENIED")) {
            codes.put(code, CoreErrorCode.RELAY_UNAVAILABLE);
        }
        codes.put("SOMETHING_NEW", CoreErrorCode.INTERNAL);
        codes.put("world_not_found", CoreErrorCode.INTERNAL);

        // Each code is served with HTTP 409. The resulting exception keeps the backend's message,
        // is not retryable, and carries the raw code in its details.
        codes.forEach((code, expected) -> {
            backend = path -> new Reply(409, "{\"code\":\"" + code + "\",\"message\":\"backend says " + code + "\"}");
            CoreException mapped = failure(() -> client.developmentLogin("alice"));
            assertEquals(expected, mapped.code(), code);
            assertEquals("backend says " + code, mapped.getMessage());
            assertFalse(mapped.retryable());
            assertEquals(code, mapped.details().getAsJsonObject().get("code").getAsString());
        });

        // An empty JSON object with HTTP 503 gives INTERNAL with the generic message "Backend
        // request failed", marked retryable.
        backend = path -> new Reply(503, "{}");
        CoreException bare = failure(() -> client.developmentLogin("alice"));
        assertEquals(List.of(CoreErrorCode.INTERNAL, "Backend request failed", true),
                List.of(bare.code(), bare.getMessage(), bare.retryable()));
    }

    @Test
    void unstructuredAnswersBecomeUnavailable() {
        // The HTML body is 6 + 400 + 7 = 413 characters, so the message quotes only its first 256.
        // The other two bodies, a JSON array and an empty body, are quoted whole.
        String html = "<html>" + "x".repeat(400) + "</html>";
        for (String body : List.of(html, "[1,2]", "")) {
            backend = path -> new Reply(502, body);
            CoreException failure = failure(() -> client.developmentLogin("alice"));
            assertEquals(CoreErrorCode.COORDINATOR_UNAVAILABLE, failure.code());
            assertEquals("Backend returned HTTP 502 without a structured error: "
                    + body.substring(0, Math.min(256, body.length())), failure.getMessage());
        }

        // Malformed JSON in a successful 200 reply is also COORDINATOR_UNAVAILABLE, and it is
        // marked retryable.
        backend = path -> new Reply(200, "{not json");
        CoreException invalid = failure(() -> client.developmentLogin("alice"));
        assertEquals(CoreErrorCode.COORDINATOR_UNAVAILABLE, invalid.code());
        assertTrue(invalid.retryable());
    }

    @Test
    void responsesOverOneMebibyteAreRefusedEvenWhenTheyAreErrors() {
        String head = "{\"username\":\"alice\",\"access_token\":\"";
        // sized(n) builds a login body of exactly n ASCII bytes: the 36-character head, n - 38
        // filler characters, and the closing quote and brace.
        Function<Integer, String> sized = size -> head + "a".repeat(size - head.length() - 2) + "\"}";

        backend = path -> new Reply(200, sized.apply(MAX));
        // A response of exactly MAX bytes is parsed, giving an access token of 1,048,576 - 38 =
        // 1,048,538 characters.
        assertEquals(MAX - head.length() - 2, client.developmentLogin("alice").accessToken().length());

        backend = path -> new Reply(200, sized.apply(MAX + 1));
        assertEquals(CoreErrorCode.RESOURCE_LIMIT, failure(() -> client.developmentLogin("alice")).code());

        // The size limit is applied before the error body is read, so an oversized 409 becomes
        // RESOURCE_LIMIT rather than LEASE_CONFLICT.
        backend = path -> new Reply(409, "{\"code\":\"LEASE_CONFLICT\",\"message\":\"" + "a".repeat(MAX) + "\"}");
        assertEquals(CoreErrorCode.RESOURCE_LIMIT, failure(() -> client.developmentLogin("alice")).code());
    }
}
