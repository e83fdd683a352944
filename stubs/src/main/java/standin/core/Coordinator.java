// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// The coordinator mode: keeps accounts, devices, worlds, memberships, invitations, presence and
// hosting leases in DIR/state.json (presence in memory), signs every reply with its persistent
// Ed25519 key (DIR/identity.json). Wire format: see CoordinatorLink.
package standin.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.*;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

final class Coordinator {
    private static final Type CANDIDATES = new TypeToken<List<ConnectivityCandidate>>() { }.getType();
    private static final Type REPLICAS = new TypeToken<Map<String, String>>() { }.getType();

    /** Everything that outlives a restart. */
    static final class State {
        Map<String, AccountRecord> accounts = new TreeMap<>();
        Map<String, World> worlds = new TreeMap<>();
        Map<String, Invite> invitations = new TreeMap<>();
    }

    static final class World {
        String worldId;
        String displayName;
        String owner;
        long revision;
        long keyEpoch;
        List<MemberInfo> members = new ArrayList<>();
        String canonicalSnapshotId;
        long highestEpoch;
        ActiveSessionInfo session;
    }

    record Invite(InvitationInfo info, String secretHash) {
    }

    private interface Op {
        Object run(DeviceIdentity caller, Wire.Args args);
    }

    private final Path stateFile;
    final Keys.Identity identity;
    private final State state;
    private final Map<String, Map<String, DevicePresence>> presence = new HashMap<>();
    private final Map<String, Op> ops = new HashMap<>();

    Coordinator(Path dir) {
        identity = Keys.Identity.loadOrCreate(dir.resolve("identity.json"));
        stateFile = dir.resolve("state.json");
        State saved = Wire.readFile(stateFile, State.class);
        state = saved == null ? new State() : saved;
        ops.put("register_account", this::registerAccount);
        ops.put("register_device", this::registerDevice);
        ops.put("list_registered_devices", (caller, a) -> List.copyOf(account(caller).devices().values()));
        ops.put("revoke_device", this::revokeDevice);
        ops.put("register_shared_world", this::registerWorld);
        ops.put("list_shared_worlds", (caller, a) -> {
            String user = user(caller);
            return state.worlds.values().stream().filter(w -> isMember(w, user)).map(Coordinator::membership).toList();
        });
        ops.put("list_members", (caller, a) -> membership(memberWorld(caller, a)));
        ops.put("world_state", (caller, a) -> worldState(memberWorld(caller, a)));
        ops.put("world_devices", this::worldDevices);
        ops.put("create_invitation", this::createInvitation);
        ops.put("list_invitations", this::listInvitations);
        ops.put("accept_invitation", this::acceptInvitation);
        ops.put("decline_invitation", (caller, a) -> resolveInvitation(caller, a, "declined"));
        ops.put("revoke_invitation", (caller, a) -> resolveInvitation(caller, a, "revoked"));
        ops.put("remove_member", this::removeMember);
        ops.put("update_presence", this::updatePresence);
        ops.put("query_presence", (caller, a) -> presence(memberWorld(caller, a)));
        ops.put("discover_shared_world", (caller, a) -> {
            World w = memberWorld(caller, a);
            return new SharedWorldDiscovery(membership(w), worldState(w), presence(w));
        });
        ops.put("acquire_lease", this::acquireLease);
        ops.put("activate_session", this::activateSession);
        ops.put("renew_lease", this::renewLease);
        ops.put("publish_snapshot", this::publishSnapshot);
        ops.put("fail_session", this::failSession);
    }

    /** Verifies the device's signature, runs the operation, saves the state and signs the reply. */
    synchronized String handle(String line) {
        String challenge = null;
        JsonObject reply = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(line).getAsJsonObject();
            String bodyText = request.get("body").getAsString();
            JsonObject body = JsonParser.parseString(bodyText).getAsJsonObject();
            challenge = body.get("challenge").getAsString();
            DeviceIdentity caller = Wire.GSON.fromJson(request.get("device"), DeviceIdentity.class);
            if (!Keys.bound(caller)
                    || !Keys.verify(caller.publicKey(), "coordinator-request\n" + bodyText, request.get("signature").getAsString())) {
                throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "The request is not signed by its device");
            }
            Op op = ops.get(body.get("op").getAsString());
            if (op == null) {
                throw Wire.fail(CoreErrorCode.UNKNOWN_OPERATION, "Unknown coordinator operation " + body.get("op"));
            }
            JsonObject args = body.has("args") && body.get("args").isJsonObject() ? body.getAsJsonObject("args") : new JsonObject();
            reply.add("data", Wire.GSON.toJsonTree(op.run(caller, new Wire.Args(args))));
            reply.addProperty("ok", true);
        } catch (CoreException failure) {
            reply.addProperty("ok", false);
            reply.add("error", Wire.error(failure));
        } catch (RuntimeException malformed) {
            Wire.log("coordinator: malformed request: " + malformed);
            reply.addProperty("ok", false);
            reply.add("error", Wire.error(Wire.fail(CoreErrorCode.MALFORMED_REQUEST, "Malformed coordinator request")));
        } finally {
            Wire.writeFile(stateFile, state);
        }
        reply.addProperty("challenge", challenge);
        String bodyText = reply.toString();
        JsonObject envelope = new JsonObject();
        envelope.addProperty("body", bodyText);
        envelope.add("identity", Wire.GSON.toJsonTree(identity.device()));
        envelope.addProperty("signature", identity.sign("coordinator-reply\n" + bodyText));
        return envelope.toString();
    }

    // ---- accounts and devices

    private Object registerAccount(DeviceIdentity caller, Wire.Args a) {
        AccountIdentity account = a.get("account", AccountIdentity.class);
        DeviceRegistrationProof proof = a.get("proof", DeviceRegistrationProof.class);
        if (!Keys.idOf(account.publicKey()).equals(account.userId()) || !account.userId().equals(proof.userId())
                || !caller.deviceId().equals(proof.device().deviceId())
                || !Keys.verify(account.publicKey(), Keys.deviceProof(proof.userId(), proof.device(), proof.deviceName(), proof.nonce()),
                proof.signature())) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "The account did not sign this device's registration");
        }
        AccountRecord record = state.accounts.computeIfAbsent(account.userId(), id -> new AccountRecord(account, new LinkedHashMap<>()));
        addDevice(record, caller, proof.deviceName());
        return record;
    }

    private Object registerDevice(DeviceIdentity caller, Wire.Args a) {
        DeviceIdentity device = a.get("device", DeviceIdentity.class);
        if (!Keys.bound(device)) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "Device id does not match its public key");
        }
        return addDevice(account(caller), device, a.str("display_name"));
    }

    private RegisteredDevice addDevice(AccountRecord record, DeviceIdentity device, String name) {
        for (AccountRecord other : state.accounts.values()) {
            if (other != record && other.devices().containsKey(device.deviceId())) {
                throw Wire.fail(CoreErrorCode.UNAUTHORIZED, "Device " + device.deviceId() + " belongs to another account");
            }
        }
        RegisteredDevice existing = record.devices().get(device.deviceId());
        if (existing != null && existing.revokedAt() != null) {
            throw Wire.fail(CoreErrorCode.DEVICE_REVOKED, "Device " + device.deviceId() + " was revoked");
        }
        if (existing == null) {
            existing = new RegisteredDevice(device, name, Wire.now(), null);
            record.devices().put(device.deviceId(), existing);
        }
        return existing;
    }

    private Object revokeDevice(DeviceIdentity caller, Wire.Args a) {
        AccountRecord record = account(caller);
        String deviceId = a.str("device_id");
        RegisteredDevice device = record.devices().get(deviceId);
        if (device == null) {
            throw Wire.fail(CoreErrorCode.IDENTITY_NOT_FOUND, "No device " + deviceId + " on this account");
        }
        record.devices().put(deviceId, new RegisteredDevice(device.device(), device.displayName(), device.registeredAt(),
                device.revokedAt() == null ? Wire.now() : device.revokedAt()));
        presence.values().forEach(online -> online.remove(deviceId));
        return Map.of("device_id", deviceId, "revoked", true);
    }

    /** The account of a registered, unrevoked device. */
    private AccountRecord account(DeviceIdentity caller) {
        for (AccountRecord record : state.accounts.values()) {
            RegisteredDevice device = record.devices().get(caller.deviceId());
            if (device != null) {
                if (device.revokedAt() != null || !device.device().publicKey().equals(caller.publicKey())) {
                    throw Wire.fail(CoreErrorCode.DEVICE_REVOKED, "This device was revoked");
                }
                return record;
            }
        }
        throw Wire.fail(CoreErrorCode.ACCOUNT_NOT_FOUND, "This device is not registered with the coordinator");
    }

    private String user(DeviceIdentity caller) {
        return account(caller).identity().userId();
    }

    // ---- worlds and memberships

    private Object registerWorld(DeviceIdentity caller, Wire.Args a) {
        String user = user(caller);
        String worldId = a.str("world_id");
        World world = state.worlds.get(worldId);
        if (world != null) {
            if (!isMember(world, user)) {
                throw Wire.fail(CoreErrorCode.MEMBERSHIP_DENIED, "World " + worldId + " is already registered by another account");
            }
            return worldState(world);
        }
        world = new World();
        world.worldId = worldId;
        world.displayName = a.opt("display_name");
        world.owner = user;
        world.revision = 1;
        world.keyEpoch = 1;
        world.members.add(new MemberInfo(user, MembershipRole.OWNER, Wire.now()));
        world.canonicalSnapshotId = a.opt("snapshot_id");
        state.worlds.put(worldId, world);
        return worldState(world);
    }

    private World memberWorld(DeviceIdentity caller, Wire.Args a) {
        String user = user(caller);
        World world = state.worlds.get(a.str("world_id"));
        if (world == null) {
            throw Wire.fail(CoreErrorCode.WORLD_NOT_FOUND, "The coordinator knows no world " + a.str("world_id"));
        }
        if (!isMember(world, user)) {
            throw Wire.fail(CoreErrorCode.MEMBERSHIP_DENIED, "Account " + user + " is not a member of this world");
        }
        return world;
    }

    private World ownedWorld(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        if (!world.owner.equals(user(caller))) {
            throw Wire.fail(CoreErrorCode.MEMBERSHIP_DENIED, "Only the owner may do this");
        }
        return world;
    }

    private static boolean isMember(World world, String user) {
        return world.members.stream().anyMatch(member -> member.userId().equals(user));
    }

    private static MembershipInfo membership(World w) {
        return new MembershipInfo(w.worldId, w.owner, w.revision, w.keyEpoch, List.copyOf(w.members));
    }

    private static CoordinatorWorldState worldState(World w) {
        ActiveSessionInfo live = w.session != null && !Wire.expired(w.session.leaseExpiresAt()) ? w.session : null;
        return new CoordinatorWorldState(w.worldId, w.canonicalSnapshotId, w.highestEpoch, live);
    }

    /** Every unrevoked device of every member: the devices this coordinator vouches for. */
    private Object worldDevices(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        return world.members.stream().map(member -> state.accounts.get(member.userId())).filter(r -> r != null)
                .flatMap(r -> r.devices().values().stream()).filter(d -> d.revokedAt() == null)
                .map(RegisteredDevice::device).toList();
    }

    private Object createInvitation(DeviceIdentity caller, Wire.Args a) {
        World world = ownedWorld(caller, a);
        String invitee = a.str("invitee");
        long lifetime = a.num("expires_millis");
        if (lifetime <= 0) {
            throw Wire.fail(CoreErrorCode.MALFORMED_REQUEST, "An invitation needs a positive lifetime");
        }
        if (isMember(world, invitee)) {
            throw Wire.fail(CoreErrorCode.INVITATION_INVALID, invitee + " is already a member");
        }
        String secret = Wire.token();
        InvitationInfo info = new InvitationInfo(UUID.randomUUID().toString(), world.worldId, user(caller), invitee,
                world.revision, "pending", Wire.now(), Wire.later(lifetime), null);
        state.invitations.put(info.invitationId(), new Invite(info, Wire.sha256(secret)));
        return new InvitationGrant(info, secret);
    }

    private Object listInvitations(DeviceIdentity caller, Wire.Args a) {
        String user = user(caller);
        return state.invitations.values().stream().map(Invite::info)
                .filter(info -> info.invitee().equals(user) || info.inviter().equals(user))
                .map(info -> "pending".equals(info.state()) && Wire.expired(info.expiresAt()) ? resolved(info, "expired") : info)
                .toList();
    }

    private Object acceptInvitation(DeviceIdentity caller, Wire.Args a) {
        String user = user(caller);
        Invite invite = pendingInvite(a);
        byte[] presented = Wire.sha256(a.str("secret")).getBytes(StandardCharsets.UTF_8);
        if (!invite.info().invitee().equals(user)
                || !MessageDigest.isEqual(presented, invite.secretHash().getBytes(StandardCharsets.UTF_8))) {
            throw Wire.fail(CoreErrorCode.INVITATION_INVALID, "The invitation secret or account does not match");
        }
        if (Wire.expired(invite.info().expiresAt())) {
            state.invitations.put(invite.info().invitationId(), new Invite(resolved(invite.info(), "expired"), invite.secretHash()));
            throw Wire.fail(CoreErrorCode.INVITATION_EXPIRED, "The invitation has expired");
        }
        World world = state.worlds.get(invite.info().worldId());
        if (!isMember(world, user)) {
            world.members.add(new MemberInfo(user, MembershipRole.MEMBER, Wire.now()));
            world.revision++;
        }
        state.invitations.put(invite.info().invitationId(), new Invite(resolved(invite.info(), "accepted"), invite.secretHash()));
        return membership(world);
    }

    private Object resolveInvitation(DeviceIdentity caller, Wire.Args a, String outcome) {
        String user = user(caller);
        Invite invite = pendingInvite(a);
        World world = state.worlds.get(invite.info().worldId());
        boolean allowed = outcome.equals("declined") ? invite.info().invitee().equals(user)
                : invite.info().inviter().equals(user) || world.owner.equals(user);
        if (!allowed) {
            throw Wire.fail(CoreErrorCode.MEMBERSHIP_DENIED, "This account may not mark the invitation " + outcome);
        }
        InvitationInfo info = resolved(invite.info(), outcome);
        state.invitations.put(info.invitationId(), new Invite(info, invite.secretHash()));
        return info;
    }

    private Invite pendingInvite(Wire.Args a) {
        Invite invite = state.invitations.get(a.str("invitation_id"));
        if (invite == null || !invite.info().worldId().equals(a.str("world_id")) || !"pending".equals(invite.info().state())
                || !state.worlds.containsKey(invite.info().worldId())) {
            throw Wire.fail(CoreErrorCode.INVITATION_INVALID, "No pending invitation " + a.str("invitation_id") + " for this world");
        }
        return invite;
    }

    private static InvitationInfo resolved(InvitationInfo i, String outcome) {
        return new InvitationInfo(i.invitationId(), i.worldId(), i.inviter(), i.invitee(), i.authorityRevision(),
                outcome, i.createdAt(), i.expiresAt(), Wire.now());
    }

    private Object removeMember(DeviceIdentity caller, Wire.Args a) {
        World world = ownedWorld(caller, a);
        String member = a.str("member");
        if (member.equals(world.owner) || !isMember(world, member)) {
            throw Wire.fail(CoreErrorCode.MEMBERSHIP_DENIED, member + " is the owner or not a member");
        }
        world.members.removeIf(info -> info.userId().equals(member));
        world.revision++;
        world.keyEpoch++;
        Map<String, DevicePresence> online = presence.get(world.worldId);
        if (online != null) {
            online.values().removeIf(p -> p.userId().equals(member));
        }
        return membership(world);
    }

    // ---- presence

    private Object updatePresence(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        List<ConnectivityCandidate> candidates = a.opt("candidates", CANDIDATES);
        Map<String, String> replicas = a.opt("replicas", REPLICAS);
        DevicePresence entry = new DevicePresence(user(caller), caller.deviceId(), Wire.now(), Wire.later(a.num("ttl_millis")),
                candidates == null ? List.of() : candidates, replicas == null ? Map.of() : replicas);
        presence.computeIfAbsent(world.worldId, id -> new HashMap<>()).put(caller.deviceId(), entry);
        return entry;
    }

    private WorldPresence presence(World w) {
        List<DevicePresence> online = presence.getOrDefault(w.worldId, Map.of()).values().stream()
                .filter(p -> !Wire.expired(p.expiresAt())).toList();
        return new WorldPresence(w.worldId, w.revision, online, worldState(w).activeSession(), true);
    }

    // ---- hosting leases

    private Object acquireLease(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        ActiveSessionInfo live = worldState(world).activeSession();
        if (live != null && !live.hostDeviceId().equals(caller.deviceId())) {
            throw Wire.retryable(CoreErrorCode.LEASE_CONFLICT, "Device " + live.hostDeviceId() + " holds the hosting lease");
        }
        String starting = a.opt("starting_snapshot_id");
        if (world.canonicalSnapshotId != null && !world.canonicalSnapshotId.equals(starting)) {
            throw Wire.fail(CoreErrorCode.STALE_PEER, "The local head is not the canonical snapshot " + world.canonicalSnapshotId);
        }
        world.highestEpoch++;
        world.session = new ActiveSessionInfo(1, world.worldId, UUID.randomUUID().toString(), world.highestEpoch,
                caller.deviceId(), world.canonicalSnapshotId, "preparing", Wire.now(), Wire.later(a.num("lease_millis")), null);
        return world.session;
    }

    /** The caller's own session (an expired one still counts while nobody replaced it). */
    private ActiveSessionInfo ownSession(World world, DeviceIdentity caller, Wire.Args a) {
        ActiveSessionInfo session = world.session;
        if (session == null || !session.sessionId().equals(a.str("session_id")) || !session.hostDeviceId().equals(caller.deviceId())) {
            throw Wire.fail(CoreErrorCode.AUTHORITY_LOST, "This device no longer holds the hosting lease");
        }
        return session;
    }

    private Object activateSession(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        ActiveSessionInfo session = ownSession(world, caller, a);
        world.session = Wire.with(session, "active", null, a.get("gameplay_endpoint", GameplayPeerEndpoint.class));
        return world.session;
    }

    private Object renewLease(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        world.session = Wire.with(ownSession(world, caller, a), null, Wire.later(a.num("lease_millis")), null);
        return world.session;
    }

    private Object publishSnapshot(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        ownSession(world, caller, a);
        world.canonicalSnapshotId = a.str("snapshot_id");
        world.session = null;
        return worldState(world);
    }

    private Object failSession(DeviceIdentity caller, Wire.Args a) {
        World world = memberWorld(caller, a);
        ActiveSessionInfo failed = Wire.with(ownSession(world, caller, a), "failed", null, null);
        world.session = null;
        return failed;
    }
}
