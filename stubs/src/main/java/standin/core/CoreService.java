// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// The serve mode: the IPC envelope of the mod's IpcClient and one small handler per operation of
// SharedWorldCoreClient. Local state lives in the Repository; shared state in the coordinator.
package standin.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.*;

import java.io.*;
import java.lang.reflect.Type;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static dev.minonia.core.model.WorldAvailabilityState.*;
import static standin.core.Wire.fail;
import static standin.core.Wire.retryable;

final class CoreService {
    private static final int MAX_MESSAGE_BYTES = 1024 * 1024;
    private static final long HEARTBEAT_MILLIS = 5_000;
    private static final Type STRINGS = new TypeToken<List<String>>() { }.getType();
    private static final Type DEVICES = new TypeToken<List<DeviceIdentity>>() { }.getType();
    private static final Type CANDIDATES = new TypeToken<List<ConnectivityCandidate>>() { }.getType();
    private static final Set<String> BEFORE_INITIALIZATION = Set.of("health", "initialize_repository", "shutdown");
    private static final List<String> FORWARDED = List.of("register_device", "list_registered_devices", "revoke_device",
            "list_shared_worlds", "list_members", "create_invitation", "list_invitations", "accept_invitation",
            "decline_invitation", "revoke_invitation", "remove_member", "update_presence", "query_presence",
            "discover_shared_world");

    /** One direct path to try: an endpoint, how it is reported, and the candidate it came from. */
    private record Route(Net.Endpoint endpoint, TransportMode mode, String candidateId) {
    }

    private record Exchange(BackendConnectionOffer offer, BackendTransportConfig config) {
    }

    private record Pending(CoordinatorConnection coordinator, String sessionId, String snapshotId) {
    }

    /** A hosting session this device holds through a coordinator lease. */
    private static final class Hosting {
        final String worldId;
        final CoordinatorConnection coordinator;
        final long leaseMillis;
        final Net.GameplayListener listener;
        volatile ActiveSessionInfo session;
        volatile JsonObject failure;
        volatile ScheduledFuture<?> renewal;

        Hosting(String worldId, CoordinatorConnection coordinator, long leaseMillis, Net.GameplayListener listener,
                ActiveSessionInfo session) {
            this.worldId = worldId;
            this.coordinator = coordinator;
            this.leaseMillis = leaseMillis;
            this.listener = listener;
            this.session = session;
        }

        boolean live() {
            return "preparing".equals(session.state()) || "active".equals(session.state());
        }

        SessionStatus status() {
            return new SessionStatus(session, failure);
        }

        synchronized void update(ActiveSessionInfo renewed) {
            if (live()) {
                session = renewed;
            }
        }

        synchronized void end(String state, String reason) {
            renewal.cancel(false);
            listener.close();
            session = Wire.with(session, state, null, null);
            if (reason != null) {
                failure = new JsonObject();
                failure.addProperty("reason", reason);
            }
        }
    }

    private final Repository repo;
    private final byte[] token;
    private final CoordinatorLink link;
    private final Map<String, Function<Wire.Args, Object>> ops = new HashMap<>();
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(4, Thread.ofPlatform().daemon().name("core-timer-", 0).factory());
    private final Map<String, CoordinatorConnection> coordinators = new ConcurrentHashMap<>();
    private final Set<String> announced = ConcurrentHashMap.newKeySet();
    private final Set<String> replicas = ConcurrentHashMap.newKeySet();
    private final Set<String> syncing = ConcurrentHashMap.newKeySet();
    private final Map<String, SynchronizationProgress> progress = new ConcurrentHashMap<>();
    private final Map<String, TransportMode> lastTransport = new ConcurrentHashMap<>();
    private final Map<String, Hosting> hosting = new ConcurrentHashMap<>();
    private final Map<String, Net.JoinProxy> proxies = new ConcurrentHashMap<>();
    private final Map<String, ActiveSessionInfo> authorities = new ConcurrentHashMap<>();
    private final Map<Integer, Net.GameplayListener> gameplayListeners = new ConcurrentHashMap<>();
    private final Map<String, Exchange> exchanges = new ConcurrentHashMap<>();
    private Net.PeerListener peerListener;
    volatile boolean shutdownRequested;

    CoreService(Repository repo, String token) {
        this.repo = repo;
        this.token = token.getBytes(StandardCharsets.UTF_8);
        this.link = new CoordinatorLink(repo);
        // Start, repository and identity.
        ops.put("health", a -> new HealthStatus("ok", repo.initialized(), 1));
        ops.put("initialize_repository", a -> repo.initialize());
        ops.put("shutdown", a -> {
            shutdownRequested = true;
            return Map.of();
        });
        ops.put("initialize_account", a -> repo.initializeAccount(a.str("display_name")));
        ops.put("account_identity", a -> repo.accountIdentity());
        ops.put("device_identity", a -> repo.device().device());
        ops.put("create_device_registration_proof",
                a -> proof(a.get("device", DeviceIdentity.class), a.str("device_name"), a.str("nonce")));
        ops.put("sign_membership_operation", this::signMembership);
        ops.put("reconcile_publications", a -> reconcile());
        // Local worlds and snapshots.
        ops.put("create_world", a -> importWorld(a, false));
        ops.put("convert_world", a -> importWorld(a, true));
        ops.put("list_worlds", a -> repo.worlds());
        ops.put("inspect_world", a -> repo.world(a.str("world_id")));
        ops.put("rename_world", a -> repo.rename(a.str("world_id"), a.str("display_name")));
        ops.put("create_snapshot", a -> repo.snapshot(a.str("world_id"), 0));
        ops.put("verify_snapshot", a -> repo.verify(a.str("world_id"), a.str("snapshot_id")));
        ops.put("restore_snapshot", this::restore);
        // Trust.
        ops.put("trust_peer", a -> trust(a, "peer-sync"));
        ops.put("pin_coordinator", a -> trust(a, "coordinator"));
        ops.put("revoke_peer_world", a -> {
            repo.revokeWorld(a.str("device_id"), a.str("world_id"));
            return Map.of();
        });
        // Through the coordinator.
        ops.put("register_account", a -> link.call(coordinator(a), "register_account", Map.of(
                "account", repo.accountIdentity(), "proof", proof(repo.device().device(), "Minecraft device", Wire.token()))));
        ops.put("register_shared_world", this::registerSharedWorld);
        for (String op : FORWARDED) {
            ops.put(op, a -> forward(op, a));
        }
        ops.put("active_session", a -> forward("world_state", a));
        // Sessions through the coordinator.
        ops.put("can_host", this::canHost);
        ops.put("request_hosting", a -> startHosting(a.str("world_id"), coordinator(a), a.num("lease_millis"), bind(a)));
        ops.put("activate_hosting", this::activateHosting);
        ops.put("hosting_status", a -> hosted(a.str("world_id"), null).status());
        ops.put("stop_hosting", this::stopHosting);
        ops.put("fail_hosting", this::failHosting);
        ops.put("get_world_recovery_status", a -> recovery(a.str("world_id"), coordinator(a)));
        ops.put("prepare_world_automatic", this::prepare);
        ops.put("join_session", a -> join(a.str("world_id"), coordinator(a)).endpoint());
        ops.put("join_session_automatic", a -> join(a.str("world_id"), coordinator(a)));
        ops.put("stop_join_proxy", this::stopJoinProxy);
        ops.put("synchronize_peer", this::synchronizePeer);
        ops.put("synchronize_peer_automatic", a -> syncFrom(a.str("world_id"), coordinator(a), a.str("target_device_id"),
                a.optNum("max_bytes_per_second"), a.bool("commit", true)));
        ops.put("start_background_replica", this::startReplica);
        ops.put("stop_background_replica", a -> {
            replicas.remove(a.str("world_id"));
            return Map.of();
        });
        // Backend runtime only.
        ops.put("start_peer_listener", a -> peerListener(a.opt("bind_address"), a.optNum("port")).info());
        ops.put("start_backend_gameplay_listener", a -> {
            Net.GameplayListener listener = new Net.GameplayListener(repo.device(), this::trusted, a.opt("bind_address"), null);
            gameplayListeners.put(listener.port(), listener);
            return listener.endpoint();
        });
        ops.put("register_backend_authority", this::registerAuthority);
        ops.put("activate_backend_gameplay", this::activateBackendGameplay);
        ops.put("clear_backend_authority", this::clearAuthority);
        ops.put("begin_backend_connection", this::beginConnection);
        ops.put("answer_backend_connection", this::answerConnection);
        ops.put("synchronize_backend_connection", this::synchronizeConnection);
        ops.put("join_backend_gameplay", this::joinConnection);

        scheduler.scheduleWithFixedDelay(this::heartbeat, 1_000, HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** One request line in, one reply line out, in the envelope that IpcClient checks. */
    String handle(String line) {
        JsonElement requestId = JsonNull.INSTANCE;
        String operation = "?";
        JsonObject reply = new JsonObject();
        try {
            JsonObject request;
            try {
                request = JsonParser.parseString(line).getAsJsonObject();
            } catch (RuntimeException notJson) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "The request is not a JSON object");
            }
            if (request.get("request_id") instanceof JsonElement id && id.isJsonPrimitive()) {
                requestId = id;
            } else {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "The request has no request_id");
            }
            JsonElement presented = request.get("auth_token");
            if (presented == null || !presented.isJsonPrimitive()
                    || !MessageDigest.isEqual(presented.getAsString().getBytes(StandardCharsets.UTF_8), token)) {
                throw fail(CoreErrorCode.UNAUTHORIZED, "Missing or wrong auth token");
            }
            if (!"1".equals(String.valueOf(request.get("protocol_version")))) {
                throw fail(CoreErrorCode.UNSUPPORTED_VERSION, "Only IPC protocol version 1 is supported");
            }
            JsonElement op = request.get("operation");
            JsonElement payload = request.get("payload");
            if (op == null || !op.isJsonPrimitive() || payload == null || !payload.isJsonObject()) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "The request needs an operation and a payload object");
            }
            operation = op.getAsString();
            Function<Wire.Args, Object> handler = ops.get(operation);
            if (handler == null) {
                throw fail(CoreErrorCode.UNKNOWN_OPERATION, "Unknown operation " + operation);
            }
            if (!BEFORE_INITIALIZATION.contains(operation) && !repo.initialized()) {
                throw fail(CoreErrorCode.REPOSITORY_ERROR, "initialize_repository must run first");
            }
            Object data = handler.apply(new Wire.Args(payload.getAsJsonObject()));
            reply.add("data", data == null ? new JsonObject() : Wire.GSON.toJsonTree(data));
            reply.addProperty("success", true);
        } catch (CoreException failure) {
            Wire.log(operation + " failed: " + failure.code() + " " + failure.getMessage());
            reply.addProperty("success", false);
            reply.add("error", Wire.error(failure));
        } catch (RuntimeException bug) {
            Wire.log(operation + " crashed: " + bug);
            bug.printStackTrace();
            reply.addProperty("success", false);
            reply.add("error", Wire.error(fail(CoreErrorCode.INTERNAL, String.valueOf(bug.getMessage()))));
        }
        reply.addProperty("protocol_version", 1);
        reply.add("request_id", requestId);
        String text = reply.toString();
        if (text.getBytes(StandardCharsets.UTF_8).length + 1 > MAX_MESSAGE_BYTES) {
            reply.remove("data");
            reply.addProperty("success", false);
            reply.add("error", Wire.error(fail(CoreErrorCode.RESOURCE_LIMIT, "The reply exceeds the IPC size limit")));
            text = reply.toString();
        }
        return text;
    }

    // ---- identity and signatures

    private DeviceRegistrationProof proof(DeviceIdentity device, String name, String nonce) {
        Keys.Identity account = repo.account();
        return new DeviceRegistrationProof(account.id(), device, name, nonce,
                account.sign(Keys.deviceProof(account.id(), device, name, nonce)));
    }

    private Object signMembership(Wire.Args a) {
        Keys.Identity account = repo.account();
        String nonce = a.str("nonce");
        return new SignedMembershipOperation(account.id(), nonce, account.sign(
                Keys.membership(a.str("operation"), a.str("world_id"), a.str("subject"), account.id(), nonce)));
    }

    /** Publishes snapshots whose stop_hosting could not reach the coordinator. */
    private Object reconcile() {
        int reconciled = 0;
        for (WorldMetadata world : repo.worlds()) {
            Path file = repo.worldDir(world.worldId()).resolve("pending-publication.json");
            Pending pending = Wire.readFile(file, Pending.class);
            if (pending == null) {
                continue;
            }
            try {
                link.call(pending.coordinator(), "publish_snapshot", Map.of("world_id", world.worldId(),
                        "session_id", pending.sessionId(), "snapshot_id", pending.snapshotId()));
                reconciled++;
                Files.deleteIfExists(file);
            } catch (CoreException failure) {
                if (failure.code() != CoreErrorCode.COORDINATOR_UNAVAILABLE) {
                    Wire.log("dropping unpublishable snapshot of " + world.worldId() + ": " + failure.getMessage());
                    file.toFile().delete();
                }
            } catch (IOException exception) {
                Wire.log("cannot remove " + file + ": " + exception.getMessage());
            }
        }
        return new ReconciliationResult(reconciled);
    }

    // ---- local worlds and trust

    private Object importWorld(Wire.Args a, boolean conversion) {
        return repo.importWorld(a.str("display_name"), a.str("owner_id"), Path.of(a.str("source_path")),
                !conversion || a.bool("source_closed", false), a.opt("environment", GameEnvironment.class), conversion);
    }

    private Object restore(Wire.Args a) {
        String worldId = a.str("world_id");
        String destination = a.opt("destination");
        if (destination == null) {
            requireNotHosting(worldId);
        }
        return new RestoreResult(repo.restore(worldId, a.str("snapshot_id"),
                destination == null ? null : Path.of(destination)).toString());
    }

    private TrustedPeer trust(Wire.Args a, String capability) {
        List<String> worlds = a.opt("allowed_world_ids", STRINGS);
        return repo.trust(a.str("device_id"), a.str("public_key"), worlds == null ? List.of() : worlds, capability);
    }

    /**
     * A device is trusted for a world when it is this device, when it was trusted for the world
     * directly, or when a coordinator trusted for the world lists it among the world's devices.
     */
    private boolean trusted(String deviceId, String publicKey, String worldId) {
        Keys.Identity self = repo.device();
        if (self.id().equals(deviceId) && self.publicKey().equals(publicKey) || repo.trusted(deviceId, publicKey, worldId)) {
            return true;
        }
        CoordinatorConnection coordinator = coordinators.get(worldId);
        TrustedPeer vouching = coordinator == null ? null : repo.peer(coordinator.expectedDeviceId());
        if (vouching == null || !vouching.allowedWorldIds().contains(worldId)) {
            return false;
        }
        try {
            List<DeviceIdentity> devices = link.call(coordinator, "world_devices", Map.of("world_id", worldId), DEVICES);
            return devices.stream().anyMatch(d -> d.deviceId().equals(deviceId) && d.publicKey().equals(publicKey));
        } catch (CoreException unavailable) {
            return false;
        }
    }

    // ---- through the coordinator

    private static CoordinatorConnection coordinator(Wire.Args a) {
        return a.get("coordinator", CoordinatorConnection.class);
    }

    private Object forward(String op, Wire.Args a) {
        CoordinatorConnection coordinator = coordinator(a);
        JsonObject args = a.json().deepCopy();
        args.remove("coordinator");
        if (a.opt("world_id") != null) {
            coordinators.put(a.opt("world_id"), coordinator);
        }
        return link.call(coordinator, op, args);
    }

    private Object registerSharedWorld(Wire.Args a) {
        String worldId = a.str("world_id");
        CoordinatorConnection coordinator = coordinator(a);
        WorldMetadata local = repo.world(worldId);
        Object state = link.call(coordinator, "register_shared_world", Wire.map("world_id", worldId,
                "snapshot_id", local.currentSnapshotId(), "display_name", local.displayName()));
        coordinators.put(worldId, coordinator);
        announced.add(worldId);
        scheduler.execute(() -> tick(worldId));
        return state;
    }

    // ---- hosting sessions

    private static String bind(Wire.Args a) {
        String bind = a.opt("gameplay_bind_address");
        return bind == null ? "127.0.0.1" : bind;
    }

    private Hosting hosted(String worldId, String sessionId) {
        Hosting h = hosting.get(worldId);
        if (h == null || sessionId != null && !h.session.sessionId().equals(sessionId)) {
            throw fail(CoreErrorCode.SESSION_NOT_FOUND, "No hosting session " + (sessionId == null ? "" : sessionId + " ") + "for world " + worldId);
        }
        return h;
    }

    private boolean hostingHere(String worldId) {
        Hosting h = hosting.get(worldId);
        return h != null && h.live() || authorities.containsKey(worldId);
    }

    private void requireNotHosting(String worldId) {
        if (hostingHere(worldId)) {
            throw fail(CoreErrorCode.SESSION_CONFLICT, "World " + worldId + " is hosted here; its working copy is in use");
        }
    }

    private Object canHost(Wire.Args a) {
        String worldId = a.str("world_id");
        coordinators.put(worldId, coordinator(a));
        CoordinatorWorldState state = link.call(coordinator(a), "world_state", Map.of("world_id", worldId),
                CoordinatorWorldState.class);
        WorldMetadata local = repo.world(worldId);
        ActiveSessionInfo session = state.activeSession();
        if (session != null && !session.hostDeviceId().equals(repo.device().id())) {
            throw retryable(CoreErrorCode.LEASE_CONFLICT, "Device " + session.hostDeviceId() + " is hosting this world");
        }
        if (state.canonicalSnapshotId() != null && !state.canonicalSnapshotId().equals(local.currentSnapshotId())) {
            throw fail(CoreErrorCode.STALE_PEER, "The local copy is not the canonical snapshot; synchronize first");
        }
        return state;
    }

    private HostingStartResult startHosting(String worldId, CoordinatorConnection coordinator, long leaseMillis, String bind) {
        synchronized (hosting) {
            WorldMetadata local = repo.world(worldId);
            requireNotHosting(worldId);
            if (leaseMillis < 1_000) {
                throw fail(CoreErrorCode.MALFORMED_REQUEST, "A hosting lease must last at least one second");
            }
            ActiveSessionInfo session = link.call(coordinator, "acquire_lease", Wire.map("world_id", worldId,
                    "lease_millis", leaseMillis, "starting_snapshot_id", local.currentSnapshotId()), ActiveSessionInfo.class);
            Hosting h = new Hosting(worldId, coordinator, leaseMillis,
                    new Net.GameplayListener(repo.device(), this::trusted, bind, worldId), session);
            h.renewal = scheduler.scheduleAtFixedRate(() -> renew(h), leaseMillis / 3, leaseMillis / 3, TimeUnit.MILLISECONDS);
            hosting.put(worldId, h);
            coordinators.put(worldId, coordinator);
            announced.add(worldId);
            scheduler.execute(() -> tick(worldId));
            Wire.log("hosting world " + worldId + " as session " + session.sessionId() + " epoch " + session.epoch());
            return new HostingStartResult(h.status(), h.listener.endpoint());
        }
    }

    private void renew(Hosting h) {
        if (!h.live()) {
            return;
        }
        try {
            h.update(link.call(h.coordinator, "renew_lease", Map.of("world_id", h.worldId,
                    "session_id", h.session.sessionId(), "lease_millis", h.leaseMillis), ActiveSessionInfo.class));
        } catch (CoreException failure) {
            if (failure.code() != CoreErrorCode.COORDINATOR_UNAVAILABLE || Wire.expired(h.session.leaseExpiresAt())) {
                Wire.log("lost the hosting lease of " + h.worldId + ": " + failure.getMessage());
                h.end("authority_lost", failure.code() + ": " + failure.getMessage());
            }
        }
    }

    private Object activateHosting(Wire.Args a) {
        Hosting h = hosted(a.str("world_id"), a.str("session_id"));
        GameplayPeerEndpoint endpoint = a.opt("gameplay_peer_endpoint", GameplayPeerEndpoint.class);
        ActiveSessionInfo active = link.call(h.coordinator, "activate_session", Map.of("world_id", h.worldId,
                "session_id", h.session.sessionId(), "gameplay_endpoint", endpoint == null ? h.listener.endpoint() : endpoint),
                ActiveSessionInfo.class);
        h.listener.target = new InetSocketAddress(a.str("minecraft_address"), (int) a.num("minecraft_port"));
        h.update(active);
        return h.status();
    }

    /** Snapshots the saved working copy and publishes it as the canonical snapshot. */
    private Object stopHosting(Wire.Args a) {
        String worldId = a.str("world_id");
        Hosting h = hosted(worldId, a.str("session_id"));
        long started = System.currentTimeMillis();
        if (!h.live()) {
            throw fail("authority_lost".equals(h.session.state()) ? CoreErrorCode.AUTHORITY_LOST : CoreErrorCode.SESSION_NOT_FOUND,
                    "The hosting session already ended as " + h.session.state());
        }
        h.renewal.cancel(false);
        h.listener.target = null;
        SnapshotManifest snapshot = repo.snapshot(worldId, h.session.epoch());
        try {
            link.call(h.coordinator, "publish_snapshot", Map.of("world_id", worldId,
                    "session_id", h.session.sessionId(), "snapshot_id", snapshot.snapshotId()));
        } catch (CoreException failure) {
            if (failure.code() == CoreErrorCode.COORDINATOR_UNAVAILABLE) {
                Wire.writeFile(repo.worldDir(worldId).resolve("pending-publication.json"),
                        new Pending(h.coordinator, h.session.sessionId(), snapshot.snapshotId()));
            }
            h.end("failed", failure.getMessage());
            throw failure;
        }
        h.end("stopped", null);
        tick(worldId);
        Long wait = a.optNum("handoff_wait_millis");
        int standby = awaitStandby(worldId, h.coordinator, snapshot.snapshotId(), started + (wait == null ? 0 : wait));
        Wire.log("stopped hosting " + worldId + "; canonical snapshot " + snapshot.snapshotId() + ", standby replicas " + standby);
        return new StopHostingResult(h.status(), snapshot.snapshotId(), repo.world(worldId), standby, standby == 0);
    }

    /** Counts other online devices holding the snapshot, waiting (until deadline) while some are still behind. */
    private int awaitStandby(String worldId, CoordinatorConnection coordinator, String snapshotId, long deadline) {
        String self = repo.device().id();
        while (true) {
            int holders = 0;
            int others = 0;
            try {
                WorldPresence presence = link.call(coordinator, "query_presence", Map.of("world_id", worldId), WorldPresence.class);
                for (DevicePresence device : presence.onlineDevices()) {
                    if (!device.deviceId().equals(self)) {
                        others++;
                        holders += snapshotId.equals(device.replicaSnapshots().get(worldId)) ? 1 : 0;
                    }
                }
            } catch (CoreException unavailable) {
                return 0;
            }
            if (holders > 0 || others == 0 || System.currentTimeMillis() >= deadline) {
                return holders;
            }
            sleep(250);
        }
    }

    private Object failHosting(Wire.Args a) {
        Hosting h = hosted(a.str("world_id"), a.str("session_id"));
        if (h.live()) {
            try {
                link.call(h.coordinator, "fail_session", Map.of("world_id", h.worldId, "session_id", h.session.sessionId(),
                        "reason", String.valueOf(a.opt("reason"))));
            } catch (CoreException ignored) {
                // The lease then simply expires at the coordinator.
            }
            h.end("failed", a.opt("reason"));
        }
        return h.status();
    }

    // ---- recovery status and automatic preparation

    private WorldRecoveryStatus recovery(String worldId, CoordinatorConnection coordinator) {
        coordinators.put(worldId, coordinator);
        String self = repo.device().id();
        String head = repo.findWorld(worldId).map(WorldMetadata::currentSnapshotId).orElse(null);
        SharedWorldDiscovery found;
        try {
            found = link.call(coordinator, "discover_shared_world", Map.of("world_id", worldId), SharedWorldDiscovery.class);
        } catch (CoreException failure) {
            WorldAvailabilityState state = switch (failure.code()) {
                case WORLD_NOT_FOUND -> WORLD_UNAVAILABLE;
                case MEMBERSHIP_DENIED, ACCOUNT_NOT_FOUND, DEVICE_REVOKED -> AUTHORIZATION_REQUIRED;
                default -> throw failure;
            };
            return status(worldId, state, head, null, null, List.of());
        }
        if (head != null) {
            announced.add(worldId);
        }
        String canonical = found.authority().canonicalSnapshotId();
        List<ReplicaLocationHint> hints = new ArrayList<>();
        for (DevicePresence device : found.presence().onlineDevices()) {
            String snapshot = device.replicaSnapshots().get(worldId);
            if (snapshot != null && !device.deviceId().equals(self)) {
                boolean current = snapshot.equals(canonical);
                hints.add(new ReplicaLocationHint(device.deviceId(), snapshot, true, current, current && !device.candidates().isEmpty()));
            }
        }
        ActiveSessionInfo session = found.authority().activeSession();
        Hosting mine = hosting.get(worldId);
        boolean own = session != null && session.hostDeviceId().equals(self);
        if (own && (mine == null || !mine.live() || !mine.session.sessionId().equals(session.sessionId()))) {
            session = null; // a lease left over from an earlier run of this device: free to host again
        }
        WorldAvailabilityState state;
        if (session != null && own) {
            state = "active".equals(mine.session.state()) ? HOST_ACTIVE : HOST_STARTING;
        } else if (session != null) {
            state = "active".equals(session.state()) ? ACTIVE_REMOTE_HOST : HOST_STARTING;
        } else if (syncing.contains(worldId)) {
            state = SYNCHRONIZING;
        } else if (canonical == null) {
            state = WORLD_UNAVAILABLE;
        } else if (canonical.equals(head)) {
            state = complete(worldId, head) ? READY_TO_HOST : LOCAL_REPLICA_INCOMPLETE;
        } else {
            state = hints.stream().anyMatch(ReplicaLocationHint::eligibleSource) ? SYNC_REQUIRED : CANONICAL_SOURCE_UNAVAILABLE;
        }
        return status(worldId, state, head, canonical, session == null ? null : session.hostDeviceId(), hints);
    }

    private boolean complete(String worldId, String snapshotId) {
        try {
            return repo.hasAllObjects(repo.manifest(worldId, snapshotId));
        } catch (CoreException missing) {
            return false;
        }
    }

    private WorldRecoveryStatus status(String worldId, WorldAvailabilityState state, String head, String canonical,
                                       String host, List<ReplicaLocationHint> hints) {
        CoreErrorCode blocked = switch (state) {
            case READY_TO_HOST -> null;
            case HOST_ACTIVE -> CoreErrorCode.SESSION_CONFLICT;
            case HOST_STARTING, ACTIVE_REMOTE_HOST -> CoreErrorCode.LEASE_CONFLICT;
            case SYNC_REQUIRED, SYNCHRONIZING, LOCAL_REPLICA_INCOMPLETE -> CoreErrorCode.REPLICA_INCOMPLETE;
            case CANONICAL_SOURCE_UNAVAILABLE -> CoreErrorCode.CANONICAL_SOURCE_UNAVAILABLE;
            case AUTHORIZATION_REQUIRED -> CoreErrorCode.MEMBERSHIP_DENIED;
            case VERSION_INCOMPATIBLE -> CoreErrorCode.PROTOCOL_INCOMPATIBLE;
            default -> CoreErrorCode.WORLD_NOT_FOUND;
        };
        RecoveryDisposition disposition = switch (state) {
            case READY_TO_HOST, HOST_ACTIVE, ACTIVE_REMOTE_HOST -> RecoveryDisposition.READY;
            case SYNCHRONIZING -> RecoveryDisposition.RETRYABLE;
            case HOST_STARTING, CANONICAL_SOURCE_UNAVAILABLE -> RecoveryDisposition.WAITING_FOR_DEVICE;
            case WORLD_UNAVAILABLE, LOCAL_REPLICA_CORRUPT -> RecoveryDisposition.FATAL;
            default -> RecoveryDisposition.USER_ACTION_REQUIRED;
        };
        return new WorldRecoveryStatus(worldId, state, head, canonical, host, state == ACTIVE_REMOTE_HOST,
                state == READY_TO_HOST, blocked, lastTransport.get(worldId), disposition, progress.get(worldId), List.copyOf(hints));
    }

    private static String eligibleSource(WorldRecoveryStatus status) {
        return status.replicaHints().stream().filter(ReplicaLocationHint::eligibleSource).map(ReplicaLocationHint::deviceId)
                .findFirst().orElseThrow(() -> retryable(CoreErrorCode.CANONICAL_SOURCE_UNAVAILABLE, "No online device holds the canonical snapshot"));
    }

    /** Join a remote host, or sync if needed and start hosting on a working copy equal to the canonical snapshot. */
    private Object prepare(Wire.Args a) {
        String worldId = a.str("world_id");
        CoordinatorConnection coordinator = coordinator(a);
        WorldRecoveryStatus status = recovery(worldId, coordinator);
        AutomaticSynchronizationResult synchronization = null;
        if (status.state() == SYNC_REQUIRED) {
            synchronization = syncFrom(worldId, coordinator, eligibleSource(status), a.optNum("max_bytes_per_second"), true);
            status = recovery(worldId, coordinator);
        }
        if (status.state() == ACTIVE_REMOTE_HOST) {
            return new AutomaticPlayPreparation(AutomaticPlayAction.JOIN_REMOTE, status, null, synchronization);
        }
        if (status.state() != READY_TO_HOST) {
            return new AutomaticPlayPreparation(AutomaticPlayAction.UNAVAILABLE, status, null, synchronization);
        }
        GameEnvironment saved = repo.world(worldId).environment();
        GameEnvironment runtime = a.opt("runtime_environment", GameEnvironment.class);
        if (saved != null && runtime != null && saved.minecraftVersion() != null && runtime.minecraftVersion() != null
                && !saved.minecraftVersion().equals(runtime.minecraftVersion())) {
            return new AutomaticPlayPreparation(AutomaticPlayAction.UNAVAILABLE, status(worldId, VERSION_INCOMPATIBLE,
                    status.localSnapshotId(), status.canonicalSnapshotId(), null, status.replicaHints()), null, synchronization);
        }
        repo.checkout(worldId, repo.world(worldId).currentSnapshotId());
        HostingStartResult started = startHosting(worldId, coordinator, a.num("lease_millis"), bind(a));
        return new AutomaticPlayPreparation(AutomaticPlayAction.HOST_STARTING, recovery(worldId, coordinator), started, synchronization);
    }

    // ---- joining and synchronizing

    private AutomaticJoinResult join(String worldId, CoordinatorConnection coordinator) {
        coordinators.put(worldId, coordinator);
        CoordinatorWorldState state = link.call(coordinator, "world_state", Map.of("world_id", worldId),
                CoordinatorWorldState.class);
        ActiveSessionInfo session = state.activeSession();
        if (session == null) {
            throw fail(CoreErrorCode.SESSION_NOT_FOUND, "Nobody is hosting world " + worldId);
        }
        GameplayPeerEndpoint gameplay = session.gameplayEndpoint();
        if (!"active".equals(session.state()) || gameplay == null) {
            throw retryable(CoreErrorCode.GAMEPLAY_UNAVAILABLE, "The host has not opened gameplay yet");
        }
        return openProxy(worldId, session, session.hostDeviceId(), List.of(new Route(
                new Net.Endpoint(gameplay.address(), gameplay.port()), TransportMode.DIRECT, "session-gameplay")));
    }

    /** Probes each route (connect and mutual authentication) and opens a local proxy on the first that works. */
    private AutomaticJoinResult openProxy(String worldId, ActiveSessionInfo session, String hostDevice, List<Route> routes) {
        List<TransportAttempt> attempts = new ArrayList<>();
        CoreException last = retryable(CoreErrorCode.GAMEPLAY_UNAVAILABLE, "No route to the host's gameplay listener");
        for (Route route : routes) {
            long started = System.nanoTime();
            try {
                Net.JoinProxy.probe(repo.device(), this::trusted, worldId, route.endpoint(), hostDevice);
                attempts.add(new TransportAttempt(route.mode(), "local-proxy", route.candidateId(), true, millisSince(started), null));
                Net.JoinProxy proxy = new Net.JoinProxy(repo.device(), this::trusted, worldId, route.endpoint(), hostDevice);
                proxies.put(proxy.id, proxy);
                lastTransport.put(worldId, route.mode());
                Wire.log("join proxy " + proxy.port() + " -> " + route.endpoint() + " for world " + worldId);
                return new AutomaticJoinResult(new LocalGameplayEndpoint(proxy.id, proxy.address(), proxy.port(),
                        session.sessionId(), session.epoch()), new TransportSelection(route.mode(), List.copyOf(attempts)));
            } catch (CoreException | IOException failure) {
                attempts.add(new TransportAttempt(route.mode(), "local-proxy", route.candidateId(), false, millisSince(started),
                        failure.getMessage()));
                if (failure instanceof CoreException core && core.code() != CoreErrorCode.PEER_UNAVAILABLE
                        && core.code() != CoreErrorCode.GAMEPLAY_UNAVAILABLE) {
                    throw core;
                }
                last = failure instanceof CoreException core ? core : retryable(CoreErrorCode.PEER_UNAVAILABLE, failure.getMessage());
            }
        }
        throw last;
    }

    private Object stopJoinProxy(Wire.Args a) {
        Net.JoinProxy proxy = proxies.remove(a.str("proxy_id"));
        if (proxy == null) {
            throw fail(CoreErrorCode.SESSION_NOT_FOUND, "No join proxy " + a.str("proxy_id"));
        }
        proxy.close();
        return Map.of();
    }

    private Object synchronizePeer(Wire.Args a) {
        return pull(a.str("world_id"), a.opt("expected_device_id"), new Net.Endpoint(a.str("address"), (int) a.num("port")),
                null, a.optNum("max_objects"), null, a.bool("commit", true), TransportMode.DIRECT);
    }

    /** Pulls the canonical snapshot from a device that the coordinator lists as online for the world. */
    private AutomaticSynchronizationResult syncFrom(String worldId, CoordinatorConnection coordinator, String source,
                                                   Long maxBytesPerSecond, boolean commit) {
        coordinators.put(worldId, coordinator);
        SharedWorldDiscovery found = link.call(coordinator, "discover_shared_world", Map.of("world_id", worldId),
                SharedWorldDiscovery.class);
        DevicePresence device = found.presence().onlineDevices().stream().filter(p -> p.deviceId().equals(source))
                .findFirst().orElseThrow(() -> retryable(CoreErrorCode.PEER_UNAVAILABLE, "Device " + source + " is not online"));
        AutomaticSynchronizationResult result = pullAny(worldId, source, found.authority().canonicalSnapshotId(),
                routes(device.candidates(), null), null, maxBytesPerSecond, commit);
        announced.add(worldId);
        scheduler.execute(() -> tick(worldId));
        return result;
    }

    private static List<Route> routes(List<ConnectivityCandidate> candidates, String fallback) {
        List<Route> routes = new ArrayList<>();
        for (ConnectivityCandidate candidate : candidates == null ? List.<ConnectivityCandidate>of() : candidates) {
            routes.add(new Route(Net.Endpoint.parse(candidate.address()),
                    "lan".equals(candidate.kind()) ? TransportMode.LAN : TransportMode.DIRECT, candidate.candidateId()));
        }
        if (fallback != null) {
            routes.add(new Route(Net.Endpoint.parse(fallback), TransportMode.DIRECT, "answer"));
        }
        return routes;
    }

    private AutomaticSynchronizationResult pullAny(String worldId, String source, String snapshotId, List<Route> routes,
                                                   Long maxObjects, Long maxBytesPerSecond, boolean commit) {
        List<TransportAttempt> attempts = new ArrayList<>();
        CoreException last = retryable(CoreErrorCode.PEER_UNAVAILABLE, "The source device published no reachable endpoint");
        for (Route route : routes) {
            long started = System.nanoTime();
            try {
                SynchronizationResult result = pull(worldId, source, route.endpoint(), snapshotId, maxObjects,
                        maxBytesPerSecond, commit, route.mode());
                attempts.add(new TransportAttempt(route.mode(), "local", route.candidateId(), true, millisSince(started), null));
                return new AutomaticSynchronizationResult(result, new TransportSelection(route.mode(), List.copyOf(attempts)));
            } catch (CoreException failure) {
                attempts.add(new TransportAttempt(route.mode(), "local", route.candidateId(), false, millisSince(started),
                        failure.getMessage()));
                if (failure.code() != CoreErrorCode.PEER_UNAVAILABLE) {
                    throw failure;
                }
                last = failure;
            }
        }
        throw last;
    }

    private SynchronizationResult pull(String worldId, String source, Net.Endpoint endpoint, String snapshotId,
                                       Long maxObjects, Long maxBytesPerSecond, boolean commit, TransportMode mode) {
        requireNotHosting(worldId);
        if (!syncing.add(worldId)) {
            throw retryable(CoreErrorCode.SESSION_CONFLICT, "World " + worldId + " is already synchronizing");
        }
        try {
            SynchronizationResult result = Net.pull(repo, this::trusted, endpoint, source, worldId, snapshotId, maxObjects,
                    maxBytesPerSecond, commit, (stage, objects, done, bytes, doneBytes, failure) ->
                            progress.put(worldId, new SynchronizationProgress(stage, source, objects, done, bytes, doneBytes,
                                    stage == SyncProgressStage.COMPLETE, stage == SyncProgressStage.FAILED, failure,
                                    failure == CoreErrorCode.PEER_UNAVAILABLE || failure == CoreErrorCode.TRANSFER_INCOMPLETE, mode)));
            lastTransport.put(worldId, mode);
            Wire.log("synchronized " + worldId + " from " + endpoint + ": " + result.status() + " " + result.targetSnapshotId());
            return result;
        } finally {
            syncing.remove(worldId);
        }
    }

    private Object startReplica(Wire.Args a) {
        String worldId = a.str("world_id");
        coordinators.put(worldId, coordinator(a));
        replicas.add(worldId);
        announced.add(worldId);
        Net.PeerListener listener = peerListener(null, null);
        scheduler.execute(() -> tick(worldId));
        return new BackgroundReplicaServiceInfo(worldId, listener.info(), HEARTBEAT_MILLIS);
    }

    // ---- presence heartbeat and background replicas

    private synchronized Net.PeerListener peerListener(String bind, Long port) {
        if (peerListener == null) {
            peerListener = new Net.PeerListener(repo, this::trusted, bind, port == null ? 0 : port.intValue());
            Wire.log("peer listener on " + peerListener.address() + ":" + peerListener.port());
        }
        return peerListener;
    }

    private void heartbeat() {
        List.copyOf(announced).forEach(this::tick);
    }

    /** Publishes this device's peer listener and head for the world; a background replica also catches up. */
    private void tick(String worldId) {
        CoordinatorConnection coordinator = coordinators.get(worldId);
        if (coordinator == null) {
            return;
        }
        try {
            Optional<WorldMetadata> local = repo.findWorld(worldId);
            if (local.isPresent()) {
                Net.PeerListener listener = peerListener(null, null);
                String address = "127.0.0.1:" + listener.port();
                ConnectivityCandidate candidate = new ConnectivityCandidate(Wire.sha256(repo.device().id() + address).substring(0, 16),
                        repo.device().id(), "direct", address, address, 1_000_000_000L, Wire.now(), Wire.later(30_000));
                link.call(coordinator, "update_presence", Map.of("world_id", worldId, "candidates", List.of(candidate),
                        "replicas", Map.of(worldId, local.get().currentSnapshotId()), "ttl_millis", 3 * HEARTBEAT_MILLIS));
            }
            if (replicas.contains(worldId) && !syncing.contains(worldId) && !hostingHere(worldId)) {
                WorldRecoveryStatus status = recovery(worldId, coordinator);
                if (status.state() == SYNC_REQUIRED) {
                    syncFrom(worldId, coordinator, eligibleSource(status), null, true);
                }
            }
        } catch (CoreException failure) {
            switch (failure.code()) {
                case MEMBERSHIP_DENIED, WORLD_NOT_FOUND, ACCOUNT_NOT_FOUND, DEVICE_REVOKED -> announced.remove(worldId);
                default -> { }
            }
            Wire.log("presence/replica of " + worldId + ": " + failure.code() + " " + failure.getMessage());
        } catch (RuntimeException bug) {
            Wire.log("presence/replica of " + worldId + " crashed: " + bug);
        }
    }

    // ---- backend runtime only

    private Net.GameplayListener gameplayListener(ActiveSessionInfo session) {
        return session.gameplayEndpoint() == null ? null : gameplayListeners.get(session.gameplayEndpoint().port());
    }

    private Object registerAuthority(Wire.Args a) {
        ActiveSessionInfo session = a.get("session", ActiveSessionInfo.class);
        if (!repo.device().id().equals(session.hostDeviceId())) {
            throw fail(CoreErrorCode.AUTHORITY_LOST, "The session is hosted by device " + session.hostDeviceId());
        }
        authorities.put(session.worldId(), session);
        Net.GameplayListener listener = gameplayListener(session);
        if (listener != null) {
            listener.worldId = session.worldId();
        }
        return Map.of();
    }

    private Object activateBackendGameplay(Wire.Args a) {
        ActiveSessionInfo session = a.get("session", ActiveSessionInfo.class);
        ActiveSessionInfo held = authorities.get(session.worldId());
        if (held == null || !held.sessionId().equals(session.sessionId())) {
            throw fail(CoreErrorCode.AUTHORITY_LOST, "This device holds no authority for session " + session.sessionId());
        }
        Net.GameplayListener listener = gameplayListener(session);
        if (listener == null) {
            throw fail(CoreErrorCode.GAMEPLAY_UNAVAILABLE, "No gameplay listener was started for this session");
        }
        listener.worldId = session.worldId();
        listener.target = new InetSocketAddress(a.str("address"), (int) a.num("port"));
        return Map.of();
    }

    private Object clearAuthority(Wire.Args a) {
        String worldId = a.str("world_id");
        authorities.remove(worldId);
        gameplayListeners.values().removeIf(listener -> {
            boolean ended = worldId.equals(listener.worldId);
            if (ended) {
                listener.close();
            }
            return ended;
        });
        return Map.of();
    }

    private static String offerText(String exchangeId, ActiveSessionInfo session, String target) {
        return String.join("\n", "backend-offer", exchangeId, session.sessionId(), String.valueOf(session.epoch()), target);
    }

    private static String answerText(String exchangeId, String sessionId, long epoch, JsonObject signal) {
        return String.join("\n", "backend-answer", exchangeId, sessionId, String.valueOf(epoch),
                String.valueOf(signal.get("peer")), String.valueOf(signal.get("gameplay")));
    }

    private Object beginConnection(Wire.Args a) {
        ActiveSessionInfo session = a.get("session", ActiveSessionInfo.class);
        String target = a.str("target_device_id");
        Keys.Identity self = repo.device();
        String exchangeId = UUID.randomUUID().toString();
        JsonObject signal = new JsonObject();
        signal.add("device", Wire.GSON.toJsonTree(self.device()));
        signal.addProperty("endpoint", "127.0.0.1:" + peerListener(null, null).port());
        signal.addProperty("signature", self.sign(offerText(exchangeId, session, target)));
        BackendConnectionOffer offer = new BackendConnectionOffer(exchangeId, session, self.id(), target, a.str("purpose"),
                signal, a.opt("relay_authorization", RelayAuthorization.class), a.opt("relay_endpoint"));
        exchanges.put(exchangeId, new Exchange(offer, a.opt("ice_config", BackendTransportConfig.class)));
        return offer;
    }

    /** The host checks the offer's session, signature and trust, then answers with its endpoints. */
    private Object answerConnection(Wire.Args a) {
        BackendConnectionOffer offer = a.get("offer", BackendConnectionOffer.class);
        ActiveSessionInfo session = offer.session();
        ActiveSessionInfo held = authorities.get(session.worldId());
        if (held == null || !held.sessionId().equals(session.sessionId()) || held.epoch() != session.epoch()) {
            throw fail(CoreErrorCode.AUTHORITY_LOST, "This device does not hold session " + session.sessionId() + " at that epoch");
        }
        Keys.Identity self = repo.device();
        JsonObject offered = offer.signal().getAsJsonObject();
        DeviceIdentity initiator = Wire.GSON.fromJson(offered.get("device"), DeviceIdentity.class);
        if (!self.id().equals(offer.targetDeviceId()) || !Keys.bound(initiator)
                || !initiator.deviceId().equals(offer.initiatorDeviceId()) || !Keys.verify(initiator.publicKey(),
                offerText(offer.exchangeId(), session, offer.targetDeviceId()), offered.get("signature").getAsString())) {
            throw fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "The connection offer is not signed by its initiator");
        }
        if (!trusted(initiator.deviceId(), initiator.publicKey(), session.worldId())) {
            throw fail(CoreErrorCode.PEER_NOT_TRUSTED, "Device " + initiator.deviceId() + " is not trusted for this world");
        }
        JsonObject signal = new JsonObject();
        signal.add("device", Wire.GSON.toJsonTree(self.device()));
        signal.addProperty("peer", "127.0.0.1:" + peerListener(null, null).port());
        if (held.gameplayEndpoint() != null) {
            signal.addProperty("gameplay", held.gameplayEndpoint().address() + ":" + held.gameplayEndpoint().port());
        }
        signal.addProperty("signature", self.sign(answerText(offer.exchangeId(), held.sessionId(), held.epoch(), signal)));
        return new BackendConnectionAnswer(offer.exchangeId(), held.sessionId(), held.epoch(), signal);
    }

    /** The joiner matches an answer to its own offer and checks the host's signature over it. */
    private Exchange answered(BackendConnectionAnswer answer) {
        Exchange exchange = exchanges.remove(answer.exchangeId());
        if (exchange == null) {
            throw fail(CoreErrorCode.SESSION_NOT_FOUND, "No open connection offer " + answer.exchangeId());
        }
        JsonObject signal = answer.signal().getAsJsonObject();
        DeviceIdentity host = Wire.GSON.fromJson(signal.get("device"), DeviceIdentity.class);
        if (!Keys.bound(host) || !host.deviceId().equals(exchange.offer().targetDeviceId()) || !Keys.verify(host.publicKey(),
                answerText(answer.exchangeId(), answer.sessionId(), answer.epoch(), signal), signal.get("signature").getAsString())) {
            throw fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "The answer is not signed by the target device");
        }
        ActiveSessionInfo session = exchange.offer().session();
        if (!session.sessionId().equals(answer.sessionId()) || session.epoch() != answer.epoch()) {
            throw fail(CoreErrorCode.STALE_PEER, "The answer is for another session or epoch");
        }
        if (exchange.config() != null && exchange.config().forceConnectionFailure()) {
            throw retryable(CoreErrorCode.NAT_TRAVERSAL_FAILED, "The transport configuration forbids the direct path, and no relay runs here");
        }
        return exchange;
    }

    private Object synchronizeConnection(Wire.Args a) {
        BackendConnectionAnswer answer = a.get("answer", BackendConnectionAnswer.class);
        Exchange exchange = answered(answer);
        ActiveSessionInfo session = exchange.offer().session();
        return pullAny(session.worldId(), exchange.offer().targetDeviceId(), session.startingSnapshotId(),
                routes(a.opt("candidates", CANDIDATES), signalText(answer, "peer")), a.optNum("max_objects"),
                a.optNum("max_bytes_per_second"), a.bool("commit", true));
    }

    private Object joinConnection(Wire.Args a) {
        BackendConnectionAnswer answer = a.get("answer", BackendConnectionAnswer.class);
        Exchange exchange = answered(answer);
        ActiveSessionInfo session = exchange.offer().session();
        return openProxy(session.worldId(), session, exchange.offer().targetDeviceId(),
                routes(a.opt("candidates", CANDIDATES), signalText(answer, "gameplay")));
    }

    private static String signalText(BackendConnectionAnswer answer, String key) {
        JsonElement value = answer.signal().getAsJsonObject().get(key);
        return value == null ? null : value.getAsString();
    }

    private static long millisSince(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
