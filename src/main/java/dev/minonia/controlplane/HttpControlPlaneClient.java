/*
 * Wraps the backend's JSON-over-HTTP API behind the ControlPlaneClient interface, turning each
 * operation into one REST call. Login and device registration store a bearer token, account ID and
 * device ID in volatile fields, and authenticated calls read the token only when their request is
 * built. Each endpoint method funnels into the synchronized send, which resolves the path under
 * api/v1/, serializes the body with snake_case Gson, logs start, completion or failure
 * diagnostics, caps the response size and turns HTTP, I/O, interrupt and JSON failures into
 * CoreException. Signed membership proofs travel as nonce and signature fields merged into the
 * request body, and because send holds the instance monitor, requests from one client run one at a
 * time.
 */
package dev.minonia.controlplane;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.DeviceRegistrationProof;
import dev.minonia.core.model.SignedMembershipOperation;
import dev.minonia.diagnostics.FilamcDiagnostics;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** HTTP client for the FilaMC backend REST/JSON API. */
public final class HttpControlPlaneClient implements ControlPlaneClient {
    /**
     * Compared against the fully buffered response body, so it bounds what gets parsed rather than
     * what gets downloaded.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    /**
     * The naming policy turns DTO field names such as accessToken into access_token in both
     * directions, while keys of the Map and JsonObject bodies built below are written exactly as
     * given.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Parameterized Type tokens let Gson build lists of the DTO type; passing List.class alone
     * would yield generic map elements instead.
     */
    private static final Type WORLD_LIST = TypeToken.getParameterized(List.class, BackendDtos.World.class).getType();
    private static final Type DEVICE_LIST = TypeToken.getParameterized(List.class, BackendDtos.Device.class).getType();
    private static final Type MEMBER_LIST = TypeToken.getParameterized(List.class, BackendDtos.Member.class).getType();
    private static final Type INVITATION_LIST = TypeToken.getParameterized(List.class, BackendDtos.Invitation.class).getType();
    private static final Type PRESENCE_LIST = TypeToken.getParameterized(List.class, BackendDtos.Presence.class).getType();
    private static final Type SIGNAL_LIST = TypeToken.getParameterized(List.class, BackendDtos.Signal.class).getType();

    private final BackendConfig config;
    private final HttpClient http;
    /**
     * Volatile so threads see the latest credentials written by the login methods; each stays null
     * until a login or registration succeeds, and require turns that null into UNAUTHORIZED.
     */
    private volatile String token;
    private volatile UUID accountId;
    private volatile UUID deviceId;

    public HttpControlPlaneClient(BackendConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // The same configured duration serves as the connect timeout here and as the per-request
        // timeout in send.
        this.http = HttpClient.newBuilder().connectTimeout(config.requestTimeout()).build();
    }

    @Override public BackendDtos.Login developmentLogin(String account) {
        // Rejected outside a development environment before any request is made; the fields are
        // assigned only after send returns, so a failed login leaves the previous credentials in
        // place.
        requireDevelopment();
        var login = send("POST", "dev/auth/login", Map.of("account", account), BackendDtos.Login.class, false);
        token = login.accessToken();
        accountId = login.accountId();
        deviceId = login.deviceId();
        return login;
    }

    @Override public BackendDtos.Login redeemLauncherBootstrap(char[] bootstrapToken) {
        // The char array is copied into a String to be serialized, and the call is sent without a
        // bearer token.
        Objects.requireNonNull(bootstrapToken, "bootstrapToken");
        var login = send("POST", "auth/launcher-bootstrap/redeem",
                Map.of("bootstrap_token", new String(bootstrapToken)), BackendDtos.Login.class, false);
        token = login.accessToken();
        accountId = login.accountId();
        deviceId = login.deviceId();
        return login;
    }

    @Override public BackendDtos.Account registerIdentity(String publicKey) {
        // The key version is fixed at 1 for every identity registration.
        return send("PUT", "account/identity", Map.of("public_key", publicKey, "key_version", 1), BackendDtos.Account.class, true);
    }

    @Override public BackendDtos.DeviceRegistration registerDevice(DeviceRegistrationProof proof) {
        // Needs an existing token; on success the token is replaced by the device-bound one and
        // the device ID is updated, while accountId keeps the value from the earlier login.
        var result = send("POST", "devices", proof, BackendDtos.DeviceRegistration.class, true);
        token = result.authentication().accessToken();
        deviceId = result.device().deviceId();
        return result;
    }

    /**
     * Holding the same monitor as send keeps the login and the device registration back to back,
     * so no other request on this client can run between them; unlike developmentLogin it never
     * updates accountId.
     */
    @Override public synchronized BackendDtos.DeviceRegistration reauthenticateDevice(String account,
            DeviceRegistrationProof proof) {
        requireDevelopment();
        var previousToken = token;
        var previousDevice = deviceId;
        try {
            var login = send("POST", "dev/auth/login", Map.of("account", account),
                    BackendDtos.Login.class, false);
            token = login.accessToken();
            var result = send("POST", "devices", proof, BackendDtos.DeviceRegistration.class, true);
            token = result.authentication().accessToken();
            deviceId = result.device().deviceId();
            return result;
        } catch (RuntimeException failure) {
            token = previousToken;
            deviceId = previousDevice;
            throw failure;
        }
    }

    private void requireDevelopment() {
        if (!config.environment().development()) {
            throw new CoreException(CoreErrorCode.UNAUTHORIZED, "Development authentication is unavailable");
        }
    }

    @Override public List<BackendDtos.Device> devices() { return send("GET", "devices", null, DEVICE_LIST, true); }
    /**
     * Merging with an empty map produces a body holding only the proof's nonce and signature;
     * Void.class makes send skip parsing the response.
     */
    @Override public void revokeDevice(UUID id, SignedMembershipOperation proof) { send("DELETE", "devices/" + id, merge(proof, Map.of()), Void.class, true); }

    @Override public BackendDtos.World createWorld(UUID id, String name, String snapshot) {
        // map is used rather than Map.of because Map.of throws NullPointerException on null
        // values, and map also keeps the insertion order of the keys.
        return send("POST", "worlds", map("world_id", id, "name", name, "canonical_snapshot_id", snapshot), BackendDtos.World.class, true);
    }
    /**
     * Only the first page of up to 100 worlds is requested; no further pages are fetched.
     */
    @Override public List<BackendDtos.World> worlds() { return send("GET", "worlds?limit=100", null, WORLD_LIST, true); }
    @Override public BackendDtos.World world(UUID id) { return send("GET", "worlds/" + id, null, BackendDtos.World.class, true); }
    @Override public List<BackendDtos.Member> members(UUID id) { return send("GET", "worlds/" + id + "/members", null, MEMBER_LIST, true); }

    @Override public BackendDtos.InvitationGrant invite(UUID world, UUID account, long revision, Duration lifetime,
            SignedMembershipOperation proof) {
        // The lifetime is truncated to whole seconds, so a Duration of 90.9 seconds is sent as 90.
        return send("POST", "worlds/" + world + "/invitations", merge(proof, map(
                "invitee_account_id", account, "expected_revision", revision,
                "expires_in_seconds", lifetime.toSeconds())), BackendDtos.InvitationGrant.class, true);
    }

    @Override public List<BackendDtos.Invitation> invitations(String status) {
        // A null status leaves the query with only the limit, so invitations of every status are
        // requested.
        return send("GET", "invitations?limit=100" + (status == null ? "" : "&status=" + status), null,
                INVITATION_LIST, true);
    }
    @Override public BackendDtos.Invitation accept(UUID id, long revision, String secret, SignedMembershipOperation proof) {
        return send("POST", "invitations/" + id + "/accept", merge(proof, map("expected_revision", revision, "secret", secret)),
                BackendDtos.Invitation.class, true);
    }
    @Override public BackendDtos.Invitation reject(UUID id, long revision, SignedMembershipOperation proof) {
        // The secret is explicitly null here, which is why map is used; Map.of would throw on it.
        return send("POST", "invitations/" + id + "/reject", merge(proof, map("expected_revision", revision, "secret", null)),
                BackendDtos.Invitation.class, true);
    }
    @Override public BackendDtos.Invitation revokeInvitation(UUID id, long revision, SignedMembershipOperation proof) {
        return send("POST", "invitations/" + id + "/revoke", merge(proof, map("expected_revision", revision, "secret", null)),
                BackendDtos.Invitation.class, true);
    }
    @Override public BackendDtos.World removeMember(UUID world, UUID account, long revision, SignedMembershipOperation proof) {
        // Map.of is enough here because the revision is a primitive and never null.
        return send("DELETE", "worlds/" + world + "/members/" + account,
                merge(proof, Map.of("expected_revision", revision)), BackendDtos.World.class, true);
    }

    @Override public BackendDtos.LeaseGrant acquire(UUID world, String snapshot, Duration duration, SignedMembershipOperation proof) {
        // The proof fields and the snapshot and lease values end up in one flat JSON object.
        return send("POST", "worlds/" + world + "/sessions", merge(proof, map("base_snapshot_id", snapshot, "lease_seconds", duration.toSeconds())),
                BackendDtos.LeaseGrant.class, true);
    }
    @Override public BackendDtos.Session renew(UUID id, String fence, Duration duration) {
        // Session calls authenticate with the fencing token rather than a signed proof; Map.of
        // makes a null fence or endpoint throw NullPointerException before any request is sent.
        return send("POST", "sessions/" + id + "/renew", Map.of("fencing_token", fence, "lease_seconds", duration.toSeconds()),
                BackendDtos.Session.class, true);
    }
    @Override public BackendDtos.Session activate(UUID id, String fence, JsonElement endpoint) {
        return send("POST", "sessions/" + id + "/activate", Map.of("fencing_token", fence, "gameplay_endpoint", endpoint),
                BackendDtos.Session.class, true);
    }
    @Override public BackendDtos.Session beginClose(UUID id, String fence) {
        return send("POST", "sessions/" + id + "/begin-close", Map.of("fencing_token", fence), BackendDtos.Session.class, true);
    }
    @Override public BackendDtos.Session publish(UUID id, String fence, String parent, String next) {
        // map tolerates a null parent or next snapshot ID, unlike the Map.of bodies of the
        // neighboring session calls.
        return send("POST", "sessions/" + id + "/publish", map("fencing_token", fence, "parent_snapshot_id", parent, "new_snapshot_id", next),
                BackendDtos.Session.class, true);
    }
    @Override public BackendDtos.Session activeSession(UUID world) {
        return send("GET", "worlds/" + world + "/sessions/active", null, BackendDtos.Session.class, true);
    }

    @Override public BackendDtos.Presence heartbeat(UUID world, JsonElement candidates, String snapshot, Duration ttl) {
        return send("POST", "worlds/" + world + "/presence", map("candidates", candidates, "replica_snapshot_id", snapshot,
                "ttl_seconds", ttl.toSeconds()), BackendDtos.Presence.class, true);
    }
    @Override public List<BackendDtos.Presence> presence(UUID world) { return send("GET", "worlds/" + world + "/presence", null, PRESENCE_LIST, true); }
    /**
     * With a null body, send attaches no Content-Type header and sends no payload.
     */
    @Override public void offline(UUID world) { send("DELETE", "worlds/" + world + "/presence", null, Void.class, true); }
    @Override public BackendDtos.Signal sendSignal(UUID world, UUID session, long epoch, UUID recipient, String kind,
            JsonElement payload, Duration ttl) {
        // The TTL, like the other durations in this client, is sent truncated to whole seconds.
        return send("POST", "signals", map("world_id", world, "session_id", session, "session_epoch", epoch,
                "recipient_device_id", recipient, "kind", kind, "payload", payload, "ttl_seconds", ttl.toSeconds()),
                BackendDtos.Signal.class, true);
    }
    @Override public List<BackendDtos.Signal> pollSignals() { return send("GET", "signals", null, SIGNAL_LIST, true); }
    @Override public BackendDtos.RelayGrant issueRelay(UUID world, UUID peer, String purpose, UUID session,
            long epoch, Duration lifetime) {
        return send("POST", "worlds/" + world + "/relay-authorizations", map("peer_device_id", peer,
                "purpose", purpose, "session_id", session, "session_epoch", epoch, "lifetime_seconds", lifetime.toSeconds()),
                BackendDtos.RelayGrant.class, true);
    }

    /**
     * Throws UNAUTHORIZED until developmentLogin or redeemLauncherBootstrap has set the account;
     * registerDevice never sets it.
     */
    @Override public UUID accountId() { return require(accountId, "account authentication"); }
    @Override public UUID deviceId() { return require(deviceId, "device authentication"); }

    private <T> T send(String method, String path, Object body, Class<T> type, boolean authenticated) {
        // The cast makes the call resolve to the Type overload below instead of recursing into
        // this one.
        return send(method, path, body, (Type) type, authenticated);
    }

    /**
     * Synchronized, so one slow backend call blocks every other request on this client for up to
     * the request timeout.
     */
    private synchronized <T> T send(String method, String path, Object body, Type type, boolean auth) {
        // The operation ID ties the started event to whichever completed or failed event follows.
        String operationId = FilamcDiagnostics.operationId("http");
        long started = System.nanoTime();
        FilamcDiagnostics diagnostics = FilamcDiagnostics.current();
        diagnostics.event("backend-http", "request-started", operationId, Map.of(
                "method", method, "path", path, "authenticated", auth));
        try {
            var builder = HttpRequest.newBuilder(config.baseUri().resolve("api/v1/" + path))
                    .timeout(config.requestTimeout()).header("Accept", "application/json");
            // A missing token throws here, before any network I/O, and is logged as request-failed
            // by the CoreException handler below.
            if (auth) builder.header("Authorization", "Bearer " + require(token, "backend authentication"));
            var encoded = body == null ? "" : GSON.toJson(body);
            builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(encoded, StandardCharsets.UTF_8));
            if (body != null) builder.header("Content-Type", "application/json");
            var response = http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Checked before the status, so an oversized error response surfaces as RESOURCE_LIMIT
            // rather than as the backend's own error.
            if (response.body().length > MAX_RESPONSE_BYTES) {
                throw new CoreException(CoreErrorCode.RESOURCE_LIMIT, "Backend response exceeded 1 MiB");
            }
            // Thrown inside the try so the CoreException handler logs the backend's error before
            // rethrowing it.
            if (response.statusCode() < 200 || response.statusCode() >= 300) throw backendFailure(response);
            diagnostics.event("backend-http", "request-completed", operationId, Map.of(
                    "method", method, "path", path, "status", response.statusCode(),
                    "response_bytes", response.body().length,
                    "duration_ms", (System.nanoTime() - started) / 1_000_000L));
            // Void callers and empty bodies, such as a 204 reply, both return null instead of
            // going through Gson.
            return type == Void.class || response.body().length == 0 ? null
                    : GSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), type);
        } catch (CoreException failure) {
            diagnostics.failure("backend-http", "request-failed", operationId, failure, Map.of(
                    "method", method, "path", path, "duration_ms", (System.nanoTime() - started) / 1_000_000L,
                    "error_code", failure.code()));
            throw failure;
        } catch (InterruptedException failure) {
            // Restores the interrupt flag that HttpClient.send cleared, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            diagnostics.failure("backend-http", "request-interrupted", operationId, failure, Map.of(
                    "method", method, "path", path, "duration_ms", (System.nanoTime() - started) / 1_000_000L));
            throw new CoreException(CoreErrorCode.COORDINATOR_UNAVAILABLE, "Backend request was interrupted", true, null);
        } catch (IOException | JsonParseException failure) {
            diagnostics.failure("backend-http", "request-unavailable", operationId, failure, Map.of(
                    "method", method, "path", path, "duration_ms", (System.nanoTime() - started) / 1_000_000L));
            throw new CoreException(CoreErrorCode.COORDINATOR_UNAVAILABLE, "FilaMC backend is unavailable or returned an invalid response", true, null);
        }
    }

    /**
     * Expects a JSON object with optional code and message fields; a 5xx status sets the third
     * constructor argument to true, and the backend's error object is attached as the last
     * argument.
     */
    private static CoreException backendFailure(HttpResponse<byte[]> response) {
        try {
            JsonObject error = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
            String serverCode = error.has("code") ? error.get("code").getAsString() : "BACKEND_ERROR";
            String message = error.has("message") ? error.get("message").getAsString() : "Backend request failed";
            return new CoreException(map(serverCode), message, response.statusCode() >= 500, error);
        } catch (RuntimeException malformed) {
            String body = new String(response.body(), StandardCharsets.UTF_8);
            // Only the first 256 characters of the raw body go into the message.
            if (body.length() > 256) body = body.substring(0, 256);
            return new CoreException(CoreErrorCode.COORDINATOR_UNAVAILABLE,
                    "Backend returned HTTP " + response.statusCode() + " without a structured error: " + body);
        }
    }

    /**
     * Maps server error codes onto the core error codes; any unlisted code, including the
     * BACKEND_ERROR fallback, becomes INTERNAL.
     */
    private static CoreErrorCode map(String code) {
        return switch (code) {
            case "AUTHENTICATION_REQUIRED", "ACCOUNT_MISMATCH", "IDENTITY_LOOKUP_DENIED",
                    "LAUNCHER_BOOTSTRAP_INVALID" -> CoreErrorCode.UNAUTHORIZED;
            case "DEVICE_REVOKED" -> CoreErrorCode.DEVICE_REVOKED;
            case "MEMBERSHIP_DENIED", "OWNER_REQUIRED" -> CoreErrorCode.MEMBERSHIP_DENIED;
            case "STALE_MEMBERSHIP_REVISION" -> CoreErrorCode.STALE_MEMBERSHIP;
            case "LEASE_CONFLICT" -> CoreErrorCode.LEASE_CONFLICT;
            case "AUTHORITY_LOST" -> CoreErrorCode.AUTHORITY_LOST;
            case "STALE_SNAPSHOT", "CANONICAL_REJECTED" -> CoreErrorCode.CANONICAL_REJECTED;
            case "INVITATION_EXPIRED" -> CoreErrorCode.INVITATION_EXPIRED;
            case "INVITATION_SECRET_INVALID", "INVITATION_NOT_PENDING", "INVITATION_NOT_FOUND" -> CoreErrorCode.INVITATION_INVALID;
            case "WORLD_NOT_FOUND" -> CoreErrorCode.WORLD_NOT_FOUND;
            case "SESSION_NOT_FOUND" -> CoreErrorCode.SESSION_NOT_FOUND;
            case "INVALID_SIGNAL", "INVALID_SIGNAL_RECIPIENT", "INVALID_SIGNAL_KIND",
                    "SIGNAL_RECIPIENT_DENIED", "SIGNAL_TOO_LARGE" -> CoreErrorCode.SIGNALING_UNAVAILABLE;
            case "RELAY_UNAVAILABLE", "INVALID_RELAY_PEER", "RELAY_PEER_DENIED" -> CoreErrorCode.RELAY_UNAVAILABLE;
            default -> CoreErrorCode.INTERNAL;
        };
    }

    /**
     * Only the nonce and signature of a SignedMembershipOperation are copied; any other object is
     * serialized whole, and a null proof reaches the else branch, where getAsJsonObject throws
     * IllegalStateException.
     */
    private static JsonObject merge(Object proof, Map<String, Object> values) {
        JsonObject result;
        if (proof instanceof SignedMembershipOperation signed) {
            result = new JsonObject();
            result.addProperty("nonce", signed.nonce());
            result.addProperty("signature", signed.signature());
        } else {
            result = GSON.toJsonTree(proof).getAsJsonObject();
        }
        // Added after the proof fields, so a value whose key matches nonce or signature would
        // overwrite it.
        values.forEach((key, value) -> result.add(key, GSON.toJsonTree(value)));
        return result;
    }

    /**
     * Reads keys at even indexes and values at odd ones: map("a", 1, "b", null) gives {a=1,
     * b=null}; an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
    /**
     * Builds messages such as "backend authentication is unavailable" from the given name.
     */
    private static <T> T require(T value, String name) {
        if (value == null) throw new CoreException(CoreErrorCode.UNAUTHORIZED, name + " is unavailable");
        return value;
    }
}
