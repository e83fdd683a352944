// Stand-in for the backend control plane, written for this project (not the real service).
package standin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.minonia.core.model.DeviceRegistrationProof;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * {@code BackendMain PORT [--launcher-token TOKEN]... [--token-ttl SECONDS]}: serves the REST/JSON
 * calls that HttpControlPlaneClient makes, under /api/v1/ on 127.0.0.1 only.
 */
public final class BackendMain {
    /** Same naming as the mod's client: record component accessToken is access_token on the wire. */
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;
    private static final String PREFIX = "/api/v1/";
    private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    /** Every launcher token signs in to this account. */
    private static final String LAUNCHER_ACCOUNT = "launcher";

    private final Backend backend;

    private BackendMain(Backend backend) {
        this.backend = backend;
    }

    public static void main(String[] args) throws IOException {
        int port = -1;
        long ttl = 3600;
        Map<String, String> launcherTokens = new LinkedHashMap<>();
        try {
            port = Integer.parseInt(args[0]);
            for (int i = 1; i < args.length; i += 2) {
                switch (args[i]) {
                    case "--launcher-token" -> launcherTokens.put(args[i + 1], LAUNCHER_ACCOUNT);
                    case "--token-ttl" -> ttl = Long.parseLong(args[i + 1]);
                    default -> throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException badArguments) {
            port = -1;
        }
        if (port < 0 || port > 65535 || ttl < 1) {
            System.err.println("usage: backend.sh PORT [--launcher-token TOKEN]... [--token-ttl SECONDS]");
            System.exit(2);
        }
        BackendMain api = new BackendMain(new Backend(launcherTokens, Duration.ofSeconds(ttl)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PREFIX, api::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
        int status;
        Object result;
        try {
            byte[] raw = exchange.getRequestBody().readNBytes(MAX_REQUEST_BYTES + 1);
            if (raw.length > MAX_REQUEST_BYTES) throw new ApiException(413, "REQUEST_TOO_LARGE", "Request body exceeds 1 MiB");
            JsonObject body = parseBody(new String(raw, StandardCharsets.UTF_8));
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (backend) {
                result = route(method, path, query, body, authorization);
            }
            status = result == null ? 204 : 200;
        } catch (ApiException refused) {
            status = refused.status;
            result = Map.of("code", refused.code, "message", refused.getMessage());
        } catch (RuntimeException failure) {
            failure.printStackTrace();
            status = 500;
            result = Map.of("code", "INTERNAL", "message", "Backend stand-in failed: " + failure);
        }
        System.err.println(method + " /api/v1/" + path + " -> " + status);
        byte[] out = result == null ? null : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
        if (out != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Each UUID segment of the path becomes "*" in the route and is passed on in ids, so
     * "worlds/{uuid}/sessions/active" is routed as "GET worlds/*&#47;sessions/active".
     */
    private Object route(String method, String path, Map<String, String> query, JsonObject body, String authorization) {
        List<UUID> ids = new ArrayList<>();
        List<String> shape = new ArrayList<>();
        for (String segment : path.split("/", -1)) {
            UUID id = uuidOrNull(segment);
            if (id != null) ids.add(id);
            shape.add(id == null ? segment : "*");
        }
        String route = method + " " + String.join("/", shape);
        switch (route) {
            case "POST dev/auth/login" -> {
                return backend.developmentLogin(Backend.string(body, "account"));
            }
            case "POST auth/launcher-bootstrap/redeem" -> {
                return backend.redeemLauncherBootstrap(Backend.string(body, "bootstrap_token"));
            }
            default -> {
            }
        }
        Backend.Caller caller = backend.authenticate(authorization);
        return switch (route) {
            case "PUT account/identity" -> backend.registerIdentity(caller, Backend.string(body, "public_key"),
                    (int) Backend.number(body, "key_version", 1, Integer.MAX_VALUE));
            case "GET devices" -> backend.devices(caller);
            case "POST devices" -> backend.registerDevice(caller, GSON.fromJson(body, DeviceRegistrationProof.class));
            case "DELETE devices/*" -> {
                backend.revokeDevice(caller, ids.getFirst(), body);
                yield null;
            }
            case "POST worlds" -> backend.createWorld(caller, body);
            case "GET worlds" -> backend.worlds(caller, limit(query));
            case "GET worlds/*" -> backend.world(caller, ids.getFirst());
            case "GET worlds/*/members" -> backend.members(caller, ids.getFirst());
            case "DELETE worlds/*/members/*" -> backend.removeMember(caller, ids.get(0), ids.get(1), body);
            case "POST worlds/*/invitations" -> backend.invite(caller, ids.getFirst(), body);
            case "GET invitations" -> backend.invitations(caller, query.get("status"), limit(query));
            case "POST invitations/*/accept", "POST invitations/*/reject", "POST invitations/*/revoke" ->
                    backend.resolveInvitation(caller, ids.getFirst(), shape.getLast(), body);
            case "POST worlds/*/sessions" -> backend.acquire(caller, ids.getFirst(), body);
            case "POST sessions/*/renew", "POST sessions/*/activate", "POST sessions/*/begin-close", "POST sessions/*/publish" ->
                    backend.fenced(caller, ids.getFirst(), shape.getLast(), body);
            case "GET worlds/*/sessions/active" -> backend.activeSession(caller, ids.getFirst());
            case "POST worlds/*/presence" -> backend.heartbeat(caller, ids.getFirst(), body);
            case "GET worlds/*/presence" -> backend.presence(caller, ids.getFirst());
            case "DELETE worlds/*/presence" -> {
                backend.offline(caller, ids.getFirst());
                yield null;
            }
            case "POST signals" -> backend.sendSignal(caller, body);
            case "GET signals" -> backend.pollSignals(caller);
            case "POST worlds/*/relay-authorizations" -> backend.relayAuthorization(caller, ids.getFirst());
            default -> throw ApiException.notFound("NOT_FOUND", "No such call: " + method + " /api/v1/" + path);
        };
    }

    private static JsonObject parseBody(String text) {
        if (text.isBlank()) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) return parsed.getAsJsonObject();
        } catch (RuntimeException malformed) {
            // reported below
        }
        throw ApiException.invalid("The request body must be a JSON object");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static int limit(Map<String, String> query) {
        String value = query.getOrDefault("limit", "100");
        if (!value.matches("[0-9]{1,3}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > 100) {
            throw ApiException.invalid("limit must be from 1 to 100");
        }
        return Integer.parseInt(value);
    }

    static UUID uuidOrNull(String text) {
        return text != null && UUID_TEXT.matcher(text).matches() ? UUID.fromString(text) : null;
    }
}
