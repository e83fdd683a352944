// Stand-in for the backend control plane, written for this project (not the real service).
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dev.minonia.controlplane.BackendDtos;
import dev.minonia.core.model.DeviceRegistrationProof;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * All state of the stand-in backend, in memory. Not thread-safe: BackendMain runs every request
 * while holding this object's monitor.
 */
final class Backend {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_SIGNAL_PAYLOAD = 64 * 1024;

    /** Launcher bootstrap token -> the account it signs in to; removed when redeemed. */
    private final Map<String, String> launcherTokens;
    private final Duration tokenTtl;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    private final Map<UUID, Device> devices = new LinkedHashMap<>();
    private final Map<UUID, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Invitation> invitations = new LinkedHashMap<>();
    private final Map<UUID, Session> sessions = new HashMap<>();
    /** world -> backend device id -> latest heartbeat. */
    private final Map<UUID, Map<UUID, BackendDtos.Presence>> presence = new HashMap<>();
    /** recipient backend device id -> queued signals. */
    private final Map<UUID, Queue<BackendDtos.Signal>> signals = new HashMap<>();
    /** "accountId/nonce" of every signed operation seen, so a signed request cannot be replayed. */
    private final Set<String> usedNonces = new HashSet<>();

    Backend(Map<String, String> launcherTokens, Duration tokenTtl) {
        this.launcherTokens = new HashMap<>(launcherTokens);
        this.tokenTtl = tokenTtl;
    }

    record Token(UUID account, UUID device, Instant expires) {
    }

    /** The authenticated account and, for a device-scoped token, its device. */
    record Caller(Account account, Device device) {
        Device requireDevice() {
            if (device == null) {
                throw new ApiException(401, "AUTHENTICATION_REQUIRED", "A device-scoped token is required");
            }
            return device;
        }
    }

    // ---- sign-in ----------------------------------------------------------------------------

    BackendDtos.Login developmentLogin(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_.-]{1,32}")) {
            throw ApiException.invalid("account must be 1-32 letters, digits, dots, dashes or underscores");
        }
        return login(accountNamed(name), null);
    }

    BackendDtos.Login redeemLauncherBootstrap(String bootstrapToken) {
        String name = bootstrapToken == null ? null : launcherTokens.remove(bootstrapToken);
        if (name == null) {
            throw new ApiException(401, "LAUNCHER_BOOTSTRAP_INVALID", "Launcher bootstrap token is invalid or already consumed");
        }
        return login(accountNamed(name), null);
    }

    Caller authenticate(String authorization) {
        Instant now = Instant.now();
        Token token = authorization != null && authorization.startsWith("Bearer ")
                ? tokens.get(authorization.substring("Bearer ".length())) : null;
        if (token == null || !token.expires().isAfter(now)) {
            throw new ApiException(401, "AUTHENTICATION_REQUIRED", "A valid bearer token is required");
        }
        Device device = token.device() == null ? null : devices.get(token.device());
        if (device != null) {
            if (device.revoked != null) throw revoked();
            device.lastSeen = now;
        }
        return new Caller(accounts.get(token.account()), device);
    }

    private Account accountNamed(String name) {
        for (Account account : accounts.values()) {
            if (account.username.equals(name)) return account;
        }
        Account account = new Account(UUID.randomUUID(), name, Instant.now());
        accounts.put(account.id, account);
        return account;
    }

    private BackendDtos.Login login(Account account, Device device) {
        Instant now = Instant.now();
        tokens.values().removeIf(token -> !token.expires().isAfter(now));
        String value = randomSecret();
        Instant expires = now.plus(tokenTtl);
        UUID deviceId = device == null ? null : device.id;
        tokens.put(value, new Token(account.id, deviceId, expires));
        return new BackendDtos.Login(value, "Bearer", expires.toString(), account.id, account.username, deviceId);
    }

    // ---- identity and devices ---------------------------------------------------------------

    BackendDtos.Account registerIdentity(Caller caller, String publicKey, int keyVersion) {
        if (blank(publicKey) || publicKey.length() > 1024) throw ApiException.invalid("public_key is required");
        Account account = caller.account();
        if (account.publicKey == null) {
            account.publicKey = publicKey;
            account.keyVersion = keyVersion;
            // The backend's own id for the identity; the mod passes it to Core as the world owner.
            account.identityUserId = account.id.toString();
        } else if (!account.publicKey.equals(publicKey)) {
            throw ApiException.conflict("ACCOUNT_MISMATCH", "Account identity is immutable once registered");
        }
        return account.dto();
    }

    List<BackendDtos.Device> devices(Caller caller) {
        return devices.values().stream().filter(d -> d.account.equals(caller.account().id)).map(Device::dto).toList();
    }

    /** Registers the proof's device for the caller's account, or refreshes it, and signs in as that device. */
    BackendDtos.DeviceRegistration registerDevice(Caller caller, DeviceRegistrationProof proof) {
        Account account = caller.account();
        if (account.publicKey == null) {
            throw ApiException.conflict("ACCOUNT_MISMATCH", "Register the account identity before a device");
        }
        if (proof == null || proof.device() == null || blank(proof.device().deviceId()) || blank(proof.device().publicKey())) {
            throw ApiException.invalid("device registration proof needs device.device_id and device.public_key");
        }
        Device device = devices.values().stream()
                .filter(d -> d.account.equals(account.id) && d.sharedworldId.equals(proof.device().deviceId()))
                .findFirst().orElse(null);
        if (device != null && device.revoked != null) throw revoked();
        if (device != null && !device.publicKey.equals(proof.device().publicKey())) {
            throw ApiException.conflict("ACCOUNT_MISMATCH", "Device key differs from the one registered for this device");
        }
        if (!signedBy(account.publicKey, proof.signature(), "sharedworld-device-registration", proof.userId(),
                proof.device().deviceId(), proof.device().publicKey(), String.valueOf(proof.deviceName()), proof.nonce())) {
            throw ApiException.forbidden("ACCOUNT_MISMATCH", "The device proof is not signed by the account's identity key");
        }
        requireSigned(account, proof.nonce(), proof.signature());
        Instant now = Instant.now();
        if (device == null) {
            device = new Device(UUID.randomUUID(), account.id, proof.device().deviceId(), proof.device().publicKey(), now);
            devices.put(device.id, device);
        }
        device.name = blank(proof.deviceName()) ? "Minecraft device" : proof.deviceName();
        device.lastSeen = now;
        return new BackendDtos.DeviceRegistration(device.dto(), login(account, device));
    }

    void revokeDevice(Caller caller, UUID deviceId, JsonObject body) {
        Device device = devices.get(deviceId);
        if (device == null || !device.account.equals(caller.account().id)) {
            throw ApiException.notFound("DEVICE_NOT_FOUND", "No such device on this account");
        }
        requireSigned(caller.account(), body);
        if (device.revoked == null) device.revoked = Instant.now();
        presence.values().forEach(entries -> entries.remove(deviceId));
        signals.remove(deviceId);
    }

    // ---- worlds and members -----------------------------------------------------------------

    BackendDtos.World createWorld(Caller caller, JsonObject body) {
        UUID id = uuid(body, "world_id");
        String name = string(body, "name");
        if (blank(name) || name.length() > 64) throw ApiException.invalid("World name must be 1-64 characters");
        if (worlds.containsKey(id)) throw ApiException.conflict("WORLD_ALREADY_EXISTS", "A world with this id exists");
        World world = new World(id, caller.account().id, name.strip(), string(body, "canonical_snapshot_id"), Instant.now());
        worlds.put(id, world);
        return world.dto(caller.account().id);
    }

    List<BackendDtos.World> worlds(Caller caller, int limit) {
        UUID me = caller.account().id;
        return worlds.values().stream().filter(w -> w.members.containsKey(me)).limit(limit).map(w -> w.dto(me)).toList();
    }

    BackendDtos.World world(Caller caller, UUID worldId) {
        return member(caller, worldId).dto(caller.account().id);
    }

    List<BackendDtos.Member> members(Caller caller, UUID worldId) {
        World world = member(caller, worldId);
        return world.members.entrySet().stream().map(entry -> {
            Account account = accounts.get(entry.getKey());
            return new BackendDtos.Member(account.id, account.username, account.username,
                    world.role(account.id), entry.getValue().toString());
        }).toList();
    }

    BackendDtos.InvitationGrant invite(Caller caller, UUID worldId, JsonObject body) {
        World world = owned(caller, worldId);
        requireRevision(body, world.revision);
        Account invitee = accounts.get(uuid(body, "invitee_account_id"));
        if (invitee == null) throw ApiException.notFound("ACCOUNT_NOT_FOUND", "No such invitee account");
        if (world.members.containsKey(invitee.id)) throw ApiException.conflict("ALREADY_MEMBER", "The account is already a member");
        long seconds = number(body, "expires_in_seconds", 1, Duration.ofDays(30).toSeconds());
        requireSigned(caller.account(), body);
        Instant now = Instant.now();
        Invitation invitation = new Invitation(UUID.randomUUID(), world.id, caller.account().id, invitee.id,
                world.revision, randomSecret(), now, now.plusSeconds(seconds));
        invitations.put(invitation.id, invitation);
        return new BackendDtos.InvitationGrant(invitationDto(invitation), invitation.secret);
    }

    List<BackendDtos.Invitation> invitations(Caller caller, String status, int limit) {
        UUID me = caller.account().id;
        return invitations.values().stream()
                .filter(i -> i.invitee.equals(me) || i.inviter.equals(me) || worlds.get(i.world).owner.equals(me))
                .map(this::invitationDto)
                .filter(i -> status == null || status.equals(i.status()))
                .limit(limit).toList();
    }

    /** accept, reject or revoke; only the invitee may accept or reject, the inviter or owner may revoke. */
    BackendDtos.Invitation resolveInvitation(Caller caller, UUID invitationId, String action, JsonObject body) {
        UUID me = caller.account().id;
        Invitation invitation = invitations.get(invitationId);
        World world = invitation == null ? null : worlds.get(invitation.world);
        if (invitation == null || !(invitation.invitee.equals(me) || invitation.inviter.equals(me) || world.owner.equals(me))) {
            throw ApiException.notFound("INVITATION_NOT_FOUND", "No such invitation");
        }
        if (action.equals("revoke") && !(invitation.inviter.equals(me) || world.owner.equals(me))) {
            throw ApiException.forbidden("MEMBERSHIP_DENIED", "Only the inviter or the world owner may revoke this invitation");
        }
        if (!action.equals("revoke") && !invitation.invitee.equals(me)) {
            throw ApiException.forbidden("MEMBERSHIP_DENIED", "Only the invitee may " + action + " this invitation");
        }
        Instant now = Instant.now();
        String status = invitation.status(now);
        if (status.equals("expired")) throw new ApiException(410, "INVITATION_EXPIRED", "The invitation has expired");
        if (!status.equals("pending")) throw ApiException.conflict("INVITATION_NOT_PENDING", "The invitation is " + status);
        if (action.equals("accept") && !secretMatches(string(body, "secret"), invitation.secret)) {
            throw ApiException.forbidden("INVITATION_SECRET_INVALID", "The invitation secret is wrong");
        }
        requireRevision(body, invitation.revision);
        requireSigned(caller.account(), body);
        if (action.equals("accept")) {
            world.members.put(me, now);
            world.changed(now);
        }
        invitation.status = switch (action) {
            case "accept" -> "accepted";
            case "reject" -> "rejected";
            default -> "revoked";
        };
        invitation.resolved = now;
        return invitationDto(invitation);
    }

    BackendDtos.World removeMember(Caller caller, UUID worldId, UUID accountId, JsonObject body) {
        World world = owned(caller, worldId);
        requireRevision(body, world.revision);
        if (accountId.equals(world.owner)) throw ApiException.invalid("The owner cannot be removed");
        if (!world.members.containsKey(accountId)) throw ApiException.notFound("MEMBER_NOT_FOUND", "The account is not a member");
        requireSigned(caller.account(), body);
        world.members.remove(accountId);
        world.keyEpoch++;
        world.changed(Instant.now());
        presence.getOrDefault(worldId, Map.of()).values().removeIf(p -> p.accountId().equals(accountId));
        return world.dto(caller.account().id);
    }

    // ---- sessions ---------------------------------------------------------------------------

    BackendDtos.LeaseGrant acquire(Caller caller, UUID worldId, JsonObject body) {
        Device device = caller.requireDevice();
        World world = member(caller, worldId);
        long seconds = number(body, "lease_seconds", 1, 3600);
        if (!Objects.equals(string(body, "base_snapshot_id"), world.canonicalSnapshot)) {
            throw ApiException.conflict("STALE_SNAPSHOT", "The base snapshot is not the world's canonical snapshot");
        }
        Instant now = Instant.now();
        if (sessions.values().stream().anyMatch(s -> s.world.equals(worldId) && s.live(now))) {
            throw ApiException.conflict("LEASE_CONFLICT", "Another session holds a live lease on this world");
        }
        requireSigned(caller.account(), body);
        Session session = new Session(UUID.randomUUID(), worldId, device.id, ++world.sessionEpoch,
                world.canonicalSnapshot, randomSecret(), now, now.plusSeconds(seconds));
        sessions.put(session.id, session);
        return new BackendDtos.LeaseGrant(session.dto(now), session.fence);
    }

    /** renew, activate, begin-close or publish; each needs the host device and the session's fencing token. */
    BackendDtos.Session fenced(Caller caller, UUID sessionId, String action, JsonObject body) {
        Session session = sessions.get(sessionId);
        if (session == null) throw ApiException.notFound("SESSION_NOT_FOUND", "No such session");
        Instant now = Instant.now();
        if (!session.host.equals(caller.requireDevice().id) || !session.live(now)
                || !secretMatches(string(body, "fencing_token"), session.fence)
                || action.equals("activate") && session.status.equals("closing")) {
            throw ApiException.conflict("AUTHORITY_LOST", "The lease has lapsed or the fencing token is not current");
        }
        switch (action) {
            case "renew" -> session.leaseExpires = now.plusSeconds(number(body, "lease_seconds", 1, 3600));
            case "activate" -> {
                JsonElement endpoint = body.get("gameplay_endpoint");
                if (endpoint == null || !endpoint.isJsonObject()) throw ApiException.invalid("gameplay_endpoint must be an object");
                session.gameplayEndpoint = endpoint;
                session.status = "active";
            }
            case "begin-close" -> session.status = "closing";
            default -> {
                World world = worlds.get(session.world);
                String next = string(body, "new_snapshot_id");
                if (blank(next)) throw ApiException.invalid("new_snapshot_id is required");
                if (!Objects.equals(string(body, "parent_snapshot_id"), world.canonicalSnapshot)) {
                    throw ApiException.conflict("STALE_SNAPSHOT", "The parent snapshot is not the world's canonical snapshot");
                }
                world.canonicalSnapshot = next;
                world.updated = now;
                session.candidateSnapshot = next;
                session.status = "closed";
                session.closed = now;
            }
        }
        return session.dto(now);
    }

    BackendDtos.Session activeSession(Caller caller, UUID worldId) {
        member(caller, worldId);
        Instant now = Instant.now();
        return sessions.values().stream().filter(s -> s.world.equals(worldId) && s.live(now)).findFirst()
                .map(s -> s.dto(now))
                .orElseThrow(() -> ApiException.notFound("SESSION_NOT_FOUND", "The world has no active session"));
    }

    // ---- presence, signals, relay -----------------------------------------------------------

    BackendDtos.Presence heartbeat(Caller caller, UUID worldId, JsonObject body) {
        Device device = caller.requireDevice();
        member(caller, worldId);
        long ttl = number(body, "ttl_seconds", 1, 300);
        JsonElement candidates = body.has("candidates") ? body.get("candidates") : new JsonArray();
        if (!candidates.isJsonArray()) throw ApiException.invalid("candidates must be an array");
        Instant now = Instant.now();
        var entry = new BackendDtos.Presence(worldId, device.id, device.account, caller.account().username,
                device.sharedworldId, device.publicKey, candidates, string(body, "replica_snapshot_id"),
                now.toString(), now.plusSeconds(ttl).toString());
        presence.computeIfAbsent(worldId, k -> new HashMap<>()).put(device.id, entry);
        return entry;
    }

    List<BackendDtos.Presence> presence(Caller caller, UUID worldId) {
        member(caller, worldId);
        Map<UUID, BackendDtos.Presence> entries = presence.getOrDefault(worldId, new HashMap<>());
        Instant now = Instant.now();
        entries.values().removeIf(p -> !Instant.parse(p.expiresAt()).isAfter(now));
        return List.copyOf(entries.values());
    }

    void offline(Caller caller, UUID worldId) {
        presence.getOrDefault(worldId, Map.of()).remove(caller.requireDevice().id);
    }

    BackendDtos.Signal sendSignal(Caller caller, JsonObject body) {
        Device sender = caller.requireDevice();
        World world = member(caller, uuid(body, "world_id"));
        Session session = sessions.get(uuid(body, "session_id"));
        if (session == null || !session.world.equals(world.id) || session.epoch != number(body, "session_epoch", 0, Long.MAX_VALUE)) {
            throw new ApiException(400, "INVALID_SIGNAL", "The signal does not name a session of this world and its epoch");
        }
        String kind = string(body, "kind");
        if (kind == null || !kind.matches("[a-z][a-z0-9_-]{0,31}")) {
            throw new ApiException(400, "INVALID_SIGNAL_KIND", "kind must be a short lower-case name");
        }
        Device recipient = devices.get(uuid(body, "recipient_device_id"));
        if (recipient == null) throw new ApiException(404, "INVALID_SIGNAL_RECIPIENT", "No such recipient device");
        if (recipient.revoked != null || !world.members.containsKey(recipient.account)) {
            throw ApiException.forbidden("SIGNAL_RECIPIENT_DENIED", "The recipient is not a device of a member of this world");
        }
        JsonElement payload = body.has("payload") ? body.get("payload") : JsonNull.INSTANCE;
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > MAX_SIGNAL_PAYLOAD) {
            throw new ApiException(413, "SIGNAL_TOO_LARGE", "The signal payload exceeds 64 KiB");
        }
        long ttl = number(body, "ttl_seconds", 1, 300);
        Instant now = Instant.now();
        var signal = new BackendDtos.Signal(UUID.randomUUID(), world.id, session.id, session.epoch, sender.id,
                recipient.id, kind, payload, now.toString(), now.plusSeconds(ttl).toString());
        signals.computeIfAbsent(recipient.id, k -> new ArrayDeque<>()).add(signal);
        return signal;
    }

    /** The caller's device queue, drained; expired signals are dropped. */
    List<BackendDtos.Signal> pollSignals(Caller caller) {
        Queue<BackendDtos.Signal> queue = signals.remove(caller.requireDevice().id);
        Instant now = Instant.now();
        return queue == null ? List.of()
                : queue.stream().filter(s -> Instant.parse(s.expiresAt()).isAfter(now)).toList();
    }

    Object relayAuthorization(Caller caller, UUID worldId) {
        caller.requireDevice();
        member(caller, worldId);
        throw new ApiException(503, "RELAY_UNAVAILABLE", "This backend runs no relay");
    }

    // ---- checks -----------------------------------------------------------------------------

    private World member(Caller caller, UUID worldId) {
        World world = worlds.get(worldId);
        if (world == null) throw ApiException.notFound("WORLD_NOT_FOUND", "No such world");
        if (!world.members.containsKey(caller.account().id)) {
            throw ApiException.forbidden("MEMBERSHIP_DENIED", "The account is not a member of this world");
        }
        return world;
    }

    private World owned(Caller caller, UUID worldId) {
        World world = member(caller, worldId);
        if (!world.owner.equals(caller.account().id)) throw ApiException.forbidden("OWNER_REQUIRED", "Only the world owner may do this");
        return world;
    }

    private static void requireRevision(JsonObject body, long current) {
        if (number(body, "expected_revision", 0, Long.MAX_VALUE) != current) {
            throw ApiException.conflict("STALE_MEMBERSHIP_REVISION", "The membership revision is now " + current);
        }
    }

    private void requireSigned(Account account, JsonObject body) {
        requireSigned(account, string(body, "nonce"), string(body, "signature"));
    }

    /**
     * A signed operation must carry a nonce and a signature, and a nonce is accepted once per
     * account. The signature itself is verified only for device proofs (see signedBy).
     */
    private void requireSigned(Account account, String nonce, String signature) {
        if (blank(nonce) || blank(signature) || nonce.length() > 256 || signature.length() > 1024) {
            throw ApiException.invalid("A signed operation needs a nonce and a signature");
        }
        if (!usedNonces.add(account.id + "/" + nonce)) throw ApiException.conflict("NONCE_REUSED", "This nonce was already used");
    }

    /**
     * Ed25519 over the fields joined with newlines, as the Core signs a device proof (keys: base64
     * X.509; signatures: base64). Membership operations reach the backend without the fields they
     * sign (operation, subject, user id), so only device proofs are verified.
     */
    private static boolean signedBy(String publicKey, String signature, String... fields) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(String.join("\n", fields).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | RuntimeException invalid) {
            return false;
        }
    }

    private static ApiException revoked() {
        return ApiException.forbidden("DEVICE_REVOKED", "This device was revoked");
    }

    private static boolean secretMatches(String given, String expected) {
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    private static String randomSecret() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- request body fields ----------------------------------------------------------------

    static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        if (value == null || value.isJsonNull()) return null;
        if (!value.isJsonPrimitive()) throw ApiException.invalid(key + " must be a string");
        return value.getAsString();
    }

    static long number(JsonObject body, String key, long min, long max) {
        try {
            long value = body.get(key).getAsJsonPrimitive().getAsBigDecimal().longValueExact();
            if (value >= min && value <= max) return value;
        } catch (RuntimeException malformed) {
            // reported below
        }
        throw ApiException.invalid(key + " must be a whole number from " + min + " to " + max);
    }

    static UUID uuid(JsonObject body, String key) {
        UUID value = BackendMain.uuidOrNull(string(body, key));
        if (value == null) throw ApiException.invalid(key + " must be a UUID");
        return value;
    }

    // ---- records ----------------------------------------------------------------------------

    static final class Account {
        final UUID id;
        final String username;
        final Instant created;
        String identityUserId;
        String publicKey;
        Integer keyVersion;

        Account(UUID id, String username, Instant created) {
            this.id = id;
            this.username = username;
            this.created = created;
        }

        BackendDtos.Account dto() {
            return new BackendDtos.Account(id, username, username, "active", identityUserId, publicKey, keyVersion, created.toString());
        }
    }

    static final class Device {
        final UUID id;
        final UUID account;
        final String sharedworldId;
        final String publicKey;
        final Instant created;
        String name;
        Instant lastSeen;
        Instant revoked;

        Device(UUID id, UUID account, String sharedworldId, String publicKey, Instant created) {
            this.id = id;
            this.account = account;
            this.sharedworldId = sharedworldId;
            this.publicKey = publicKey;
            this.created = created;
        }

        BackendDtos.Device dto() {
            return new BackendDtos.Device(id, account, sharedworldId, publicKey, name, 1, created.toString(),
                    text(lastSeen), text(revoked));
        }
    }

    private static final class World {
        final UUID id;
        final UUID owner;
        final String name;
        final Instant created;
        /** member account -> joined at, the owner first. */
        final Map<UUID, Instant> members = new LinkedHashMap<>();
        String canonicalSnapshot;
        long revision = 1;
        long keyEpoch = 1;
        long sessionEpoch;
        Instant updated;

        World(UUID id, UUID owner, String name, String canonicalSnapshot, Instant created) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.canonicalSnapshot = canonicalSnapshot;
            this.created = created;
            this.updated = created;
            members.put(owner, created);
        }

        /** A membership change: the revision rises. */
        void changed(Instant now) {
            revision++;
            updated = now;
        }

        String role(UUID account) {
            return owner.equals(account) ? "owner" : "member";
        }

        BackendDtos.World dto(UUID viewer) {
            return new BackendDtos.World(id, owner, name, canonicalSnapshot, revision, keyEpoch, sessionEpoch, 1,
                    created.toString(), updated.toString(), role(viewer));
        }
    }

    private static final class Invitation {
        final UUID id;
        final UUID world;
        final UUID inviter;
        final UUID invitee;
        final long revision;
        final String secret;
        final Instant created;
        final Instant expires;
        String status = "pending";
        Instant resolved;

        Invitation(UUID id, UUID world, UUID inviter, UUID invitee, long revision, String secret, Instant created, Instant expires) {
            this.id = id;
            this.world = world;
            this.inviter = inviter;
            this.invitee = invitee;
            this.revision = revision;
            this.secret = secret;
            this.created = created;
            this.expires = expires;
        }

        String status(Instant now) {
            return status.equals("pending") && !expires.isAfter(now) ? "expired" : status;
        }
    }

    private BackendDtos.Invitation invitationDto(Invitation i) {
        Account inviter = accounts.get(i.inviter);
        Account invitee = accounts.get(i.invitee);
        return new BackendDtos.Invitation(i.id, i.world, worlds.get(i.world).name, inviter.id, inviter.username,
                invitee.id, invitee.username, i.revision, i.status(Instant.now()), i.created.toString(),
                i.expires.toString(), text(i.resolved));
    }

    private static final class Session {
        final UUID id;
        final UUID world;
        final UUID host;
        final long epoch;
        final String startingSnapshot;
        final String fence;
        final Instant created;
        String candidateSnapshot;
        String status = "starting";
        JsonElement gameplayEndpoint;
        Instant leaseExpires;
        Instant closed;

        Session(UUID id, UUID world, UUID host, long epoch, String startingSnapshot, String fence, Instant created, Instant leaseExpires) {
            this.id = id;
            this.world = world;
            this.host = host;
            this.epoch = epoch;
            this.startingSnapshot = startingSnapshot;
            this.fence = fence;
            this.created = created;
            this.leaseExpires = leaseExpires;
        }

        boolean live(Instant now) {
            return closed == null && leaseExpires.isAfter(now);
        }

        BackendDtos.Session dto(Instant now) {
            String shown = closed == null && !live(now) ? "expired" : status;
            return new BackendDtos.Session(id, world, host, epoch, startingSnapshot, candidateSnapshot, shown,
                    gameplayEndpoint, created.toString(), leaseExpires.toString(), text(closed));
        }
    }

    private static String text(Instant instant) {
        return instant == null ? null : instant.toString();
    }
}
