/*
 * Turns each Java call into a named request with a payload map, sends it through the single
 * IpcClient, and decodes the reply into a model type or typed list. Most payloads are fixed Map.of
 * literals, so any null argument placed in them fails with NullPointerException before anything is
 * sent. Calls with optional settings build mutable maps instead and add optional keys only when a
 * value is present. Private builders hold the payload shapes that several calls share: invitation
 * resolution, backend connection completion, automatic ICE connection setup and path
 * normalization. The class keeps no state of its own besides the client, so each result is decoded
 * fresh from its reply.
 */
package dev.minonia.core;

import com.google.gson.reflect.TypeToken;

import dev.minonia.core.model.AccountIdentity;
import dev.minonia.core.model.AccountRecord;
import dev.minonia.core.model.ActiveSessionInfo;
import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.AutomaticJoinResult;
import dev.minonia.core.model.AutomaticPlayPreparation;
import dev.minonia.core.model.AutomaticSynchronizationResult;
import dev.minonia.core.model.BackendConnectionAnswer;
import dev.minonia.core.model.BackendConnectionOffer;
import dev.minonia.core.model.BackendTransportConfig;
import dev.minonia.core.model.BackgroundReplicaServiceInfo;
import dev.minonia.core.model.ConnectivityCandidate;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.CoordinatorWorldState;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.DevicePresence;
import dev.minonia.core.model.DeviceRegistrationProof;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.GameplayPeerEndpoint;
import dev.minonia.core.model.HealthStatus;
import dev.minonia.core.model.HostingStartResult;
import dev.minonia.core.model.InvitationGrant;
import dev.minonia.core.model.InvitationInfo;
import dev.minonia.core.model.LocalGameplayEndpoint;
import dev.minonia.core.model.MembershipInfo;
import dev.minonia.core.model.PeerListenerInfo;
import dev.minonia.core.model.ReconciliationResult;
import dev.minonia.core.model.RegisteredDevice;
import dev.minonia.core.model.RelayAuthorization;
import dev.minonia.core.model.RepositoryMetadata;
import dev.minonia.core.model.RestoreResult;
import dev.minonia.core.model.SessionStatus;
import dev.minonia.core.model.SharedWorldDiscovery;
import dev.minonia.core.model.SignedMembershipOperation;
import dev.minonia.core.model.SnapshotManifest;
import dev.minonia.core.model.SnapshotVerification;
import dev.minonia.core.model.StopHostingResult;
import dev.minonia.core.model.SynchronizationResult;
import dev.minonia.core.model.TrustedPeer;
import dev.minonia.core.model.WorldMetadata;
import dev.minonia.core.model.WorldPresence;
import dev.minonia.core.model.WorldRecoveryStatus;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SharedWorldCoreClient implements SharedWorldSessionCore {
    /**
     * Type tokens keep the element type of a List, which a bare List.class would lose to erasure.
     * The generic request can then decode each element as WorldMetadata, MembershipInfo,
     * InvitationInfo or RegisteredDevice instead of as an untyped map.
     */
    private static final Type WORLD_LIST = TypeToken.getParameterized(List.class, WorldMetadata.class).getType();
    private static final Type MEMBERSHIP_LIST = TypeToken.getParameterized(List.class, MembershipInfo.class).getType();
    private static final Type INVITATION_LIST = TypeToken.getParameterized(List.class, InvitationInfo.class).getType();
    private static final Type DEVICE_LIST = TypeToken.getParameterized(List.class, RegisteredDevice.class).getType();

    /**
     * The only collaborator; every operation in this class goes through its request method.
     */
    private final IpcClient ipc;

    public SharedWorldCoreClient(IpcClient ipc) {
        // A null client is rejected here, at construction, instead of on the first request.
        this.ipc = Objects.requireNonNull(ipc, "ipc");
    }

    /**
     * Operations that take no arguments still send an empty immutable map rather than null.
     */
    public HealthStatus health() {
        return ipc.request("health", Map.of(), HealthStatus.class);
    }

    public RepositoryMetadata initializeRepository() {
        return ipc.request("initialize_repository", Map.of(), RepositoryMetadata.class);
    }

    public AccountIdentity initializeAccount(String displayName) {
        // As with every Map.of payload in this class, a null displayName throws
        // NullPointerException here, before the request is made.
        return ipc.request("initialize_account", Map.of(
                "display_name", displayName
        ), AccountIdentity.class);
    }

    public AccountIdentity accountIdentity() {
        return ipc.request("account_identity", Map.of(), AccountIdentity.class);
    }

    /**
     * The nonce is supplied by the caller and forwarded unchanged; this method neither creates nor
     * checks it.
     */
    public DeviceRegistrationProof createDeviceRegistrationProof(DeviceIdentity device, String deviceName, String nonce) {
        return ipc.request("create_device_registration_proof", Map.of(
                "device", device,
                "device_name", deviceName,
                "nonce", nonce
        ), DeviceRegistrationProof.class);
    }

    /**
     * The operation string is passed through as given; no local check limits which operations may
     * be signed.
     */
    public SignedMembershipOperation signMembershipOperation(String operation, String worldId, String subject, String nonce) {
        return ipc.request("sign_membership_operation", Map.of(
                "operation", operation,
                "world_id", worldId,
                "subject", subject,
                "nonce", nonce
        ), SignedMembershipOperation.class);
    }

    public ReconciliationResult reconcilePublications() {
        return ipc.request("reconcile_publications", Map.of(), ReconciliationResult.class);
    }

    /**
     * The CoordinatorConnection is placed in the payload as a whole object, so how it is encoded
     * depends on the client's serializer.
     */
    public AccountRecord registerAccount(CoordinatorConnection coordinator) {
        return ipc.request("register_account", Map.of("coordinator", coordinator), AccountRecord.class);
    }

    public CoordinatorWorldState registerSharedWorld(String worldId, CoordinatorConnection coordinator) {
        return ipc.request("register_shared_world", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), CoordinatorWorldState.class);
    }

    /**
     * Sends list_shared_worlds and decodes the reply through MEMBERSHIP_LIST, so each element of
     * the result is a MembershipInfo.
     */
    public List<MembershipInfo> listMinoNia(CoordinatorConnection coordinator) {
        return ipc.request("list_shared_worlds", Map.of("coordinator", coordinator), MEMBERSHIP_LIST);
    }

    /**
     * Unlike the list calls, the reply is decoded as one MembershipInfo for the given world, not
     * as a List.
     */
    public MembershipInfo listMembers(String worldId, CoordinatorConnection coordinator) {
        return ipc.request("list_members", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), MembershipInfo.class);
    }

    public InvitationGrant inviteUser(
            String worldId,
            String inviteeUserId,
            Duration lifetime,
            CoordinatorConnection coordinator
    ) {
        // The invitation lifetime is sent as milliseconds under expires_millis. For example,
        // Duration.ofDays(7) becomes 604800000. A null lifetime throws NullPointerException, and a
        // duration too large for a long in milliseconds throws ArithmeticException from toMillis.
        return ipc.request("create_invitation", Map.of(
                "world_id", worldId,
                "invitee", inviteeUserId,
                "expires_millis", lifetime.toMillis(),
                "coordinator", coordinator
        ), InvitationGrant.class);
    }

    public List<InvitationInfo> listInvitations(CoordinatorConnection coordinator) {
        return ipc.request("list_invitations", Map.of("coordinator", coordinator), INVITATION_LIST);
    }

    public MembershipInfo acceptInvitation(
            String worldId,
            String invitationId,
            String secret,
            CoordinatorConnection coordinator
    ) {
        // The secret is forwarded unchanged next to the invitation id; nothing is checked on this
        // side.
        return ipc.request("accept_invitation", Map.of(
                "world_id", worldId,
                "invitation_id", invitationId,
                "secret", secret,
                "coordinator", coordinator
        ), MembershipInfo.class);
    }

    public InvitationInfo declineInvitation(
            String worldId,
            String invitationId,
            CoordinatorConnection coordinator
    ) {
        // Shares its payload shape with revokeInvitation; only the operation name passed to
        // resolveInvitation differs.
        return resolveInvitation("decline_invitation", worldId, invitationId, coordinator);
    }

    public InvitationInfo revokeInvitation(
            String worldId,
            String invitationId,
            CoordinatorConnection coordinator
    ) {
        return resolveInvitation("revoke_invitation", worldId, invitationId, coordinator);
    }

    /**
     * Decline and revoke both send world_id, invitation_id and coordinator, and both decode an
     * InvitationInfo. Keeping this in one helper means the two payloads cannot drift apart.
     */
    private InvitationInfo resolveInvitation(
            String operation,
            String worldId,
            String invitationId,
            CoordinatorConnection coordinator
    ) {
        return ipc.request(operation, Map.of(
                "world_id", worldId,
                "invitation_id", invitationId,
                "coordinator", coordinator
        ), InvitationInfo.class);
    }

    public MembershipInfo removeMember(String worldId, String userId, CoordinatorConnection coordinator) {
        // The user id is sent under the key member, not user_id.
        return ipc.request("remove_member", Map.of(
                "world_id", worldId,
                "member", userId,
                "coordinator", coordinator
        ), MembershipInfo.class);
    }

    public RegisteredDevice registerDevice(
            DeviceIdentity device,
            String displayName,
            CoordinatorConnection coordinator
    ) {
        return ipc.request("register_device", Map.of(
                "device", device,
                "display_name", displayName,
                "coordinator", coordinator
        ), RegisteredDevice.class);
    }

    public List<RegisteredDevice> listRegisteredDevices(CoordinatorConnection coordinator) {
        return ipc.request("list_registered_devices", Map.of("coordinator", coordinator), DEVICE_LIST);
    }

    public void revokeDevice(String deviceId, CoordinatorConnection coordinator) {
        // The reply is decoded as a plain Map and thrown away, so the method returns nothing even
        // when the reply holds data.
        ipc.request("revoke_device", Map.of(
                "device_id", deviceId,
                "coordinator", coordinator
        ), Map.class);
    }

    public DevicePresence updatePresence(
            String worldId,
            List<ConnectivityCandidate> candidates,
            Map<String, String> replicas,
            Duration ttl,
            CoordinatorConnection coordinator
    ) {
        // List.copyOf and Map.copyOf take snapshots, so later changes to the caller's collections
        // do not affect the request. They also throw NullPointerException on a null collection,
        // element, key or value. The TTL goes out in milliseconds, so Duration.ofSeconds(45)
        // becomes 45000.
        return ipc.request("update_presence", Map.of(
                "world_id", worldId,
                "candidates", List.copyOf(candidates),
                "replicas", Map.copyOf(replicas),
                "ttl_millis", ttl.toMillis(),
                "coordinator", coordinator
        ), DevicePresence.class);
    }

    public WorldPresence queryPresence(String worldId, CoordinatorConnection coordinator) {
        return ipc.request("query_presence", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), WorldPresence.class);
    }

    public SharedWorldDiscovery discoverSharedWorld(String worldId, CoordinatorConnection coordinator) {
        return ipc.request("discover_shared_world", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), SharedWorldDiscovery.class);
    }

    public WorldMetadata createWorld(
            String displayName,
            String ownerId,
            Path source,
            GameEnvironment environment
    ) {
        // The source folder is sent as an absolute, normalized path string, so a relative path is
        // resolved against this process's working directory.
        return ipc.request("create_world", Map.of(
                "display_name", displayName,
                "owner_id", ownerId,
                "source_path", normalized(source),
                "environment", environment
        ), WorldMetadata.class);
    }

    public WorldMetadata convertWorld(
            String displayName,
            String ownerId,
            Path source,
            boolean sourceClosed,
            GameEnvironment environment
    ) {
        // Same payload as createWorld plus the caller's source_closed flag, which is forwarded as
        // given.
        return ipc.request("convert_world", Map.of(
                "display_name", displayName,
                "owner_id", ownerId,
                "source_path", normalized(source),
                "source_closed", sourceClosed,
                "environment", environment
        ), WorldMetadata.class);
    }

    public WorldMetadata inspectWorld(String worldId) {
        return ipc.request("inspect_world", Map.of("world_id", worldId), WorldMetadata.class);
    }

    public List<WorldMetadata> listWorlds() {
        return ipc.request("list_worlds", Map.of(), WORLD_LIST);
    }

    public WorldMetadata renameWorld(String worldId, String displayName) {
        return ipc.request("rename_world", Map.of(
                "world_id", worldId,
                "display_name", displayName
        ), WorldMetadata.class);
    }

    public SnapshotManifest createSnapshot(String worldId) {
        return ipc.request("create_snapshot", Map.of("world_id", worldId), SnapshotManifest.class);
    }

    public SnapshotVerification verifySnapshot(String worldId, String snapshotId) {
        return ipc.request("verify_snapshot", Map.of(
                "world_id", worldId,
                "snapshot_id", snapshotId
        ), SnapshotVerification.class);
    }

    public RestoreResult restoreSnapshot(String worldId, String snapshotId, Path destination) {
        // Map.of cannot hold a null value, so a null destination picks the shorter map and the
        // destination key is left out, rather than being sent as null.
        Object payload = destination == null
                ? Map.of("world_id", worldId, "snapshot_id", snapshotId)
                : Map.of(
                "world_id", worldId,
                "snapshot_id", snapshotId,
                "destination", normalized(destination)
        );
        // Payload is typed Object because the two branches build maps of different sizes.
        return ipc.request("restore_snapshot", payload, RestoreResult.class);
    }

    public DeviceIdentity deviceIdentity() {
        return ipc.request("device_identity", Map.of(), DeviceIdentity.class);
    }

    public TrustedPeer trustPeer(DeviceIdentity peer, List<String> allowedWorldIds) {
        // Checked first so that a null peer fails with a named message instead of when deviceId()
        // is called.
        Objects.requireNonNull(peer, "peer");
        // Only the device id and public key of the DeviceIdentity are sent, not the whole object.
        // allowedWorldIds is copied, and a null list or null element throws.
        return ipc.request("trust_peer", Map.of(
                "device_id", peer.deviceId(),
                "public_key", peer.publicKey(),
                "allowed_world_ids", List.copyOf(allowedWorldIds)
        ), TrustedPeer.class);
    }

    public void revokePeerWorld(String deviceId, String worldId) {
        ipc.request("revoke_peer_world", Map.of(
                "device_id", deviceId,
                "world_id", worldId
        ), Map.class);
    }

    public TrustedPeer pinCoordinator(DeviceIdentity coordinator) {
        Objects.requireNonNull(coordinator, "coordinator");
        // Uses the same payload shape as trustPeer, but always with an empty allowed_world_ids
        // list, and sends it as pin_coordinator.
        return ipc.request("pin_coordinator", Map.of(
                "device_id", coordinator.deviceId(),
                "public_key", coordinator.publicKey(),
                "allowed_world_ids", List.of()
        ), TrustedPeer.class);
    }

    public PeerListenerInfo startPeerListener() {
        // Defaults to the IPv4 loopback address and port 0, the usual socket convention for
        // letting the system choose a free port.
        return startPeerListener("127.0.0.1", 0);
    }

    public PeerListenerInfo startPeerListener(String bindAddress, int port) {
        // bindAddress is checked explicitly so the exception names it; port is passed without any
        // range check.
        return ipc.request("start_peer_listener", Map.of(
                "bind_address", Objects.requireNonNull(bindAddress, "bindAddress"),
                "port", port
        ), PeerListenerInfo.class);
    }

    public GameplayPeerEndpoint startBackendGameplayListener(String bindAddress) {
        // bindAddress has no named check here, but Map.of still rejects null.
        return ipc.request("start_backend_gameplay_listener", Map.of(
                "bind_address", bindAddress
        ), GameplayPeerEndpoint.class);
    }

    public void registerBackendAuthority(ActiveSessionInfo session) {
        ipc.request("register_backend_authority", Map.of("session", session), Map.class);
    }

    public void activateBackendGameplay(ActiveSessionInfo session, InetSocketAddress minecraftEndpoint) {
        ipc.request("activate_backend_gameplay", Map.of(
                "session", session,
                "address", minecraftEndpoint.getAddress().getHostAddress(),
                "port", minecraftEndpoint.getPort()
        ), Map.class);
    }

    public void clearBackendAuthority(String worldId) {
        ipc.request("clear_backend_authority", Map.of("world_id", worldId), Map.class);
    }

    public BackendConnectionOffer beginBackendConnection(
            ActiveSessionInfo session,
            String targetDeviceId,
            String purpose,
            BackendTransportConfig config,
            RelayAuthorization relayAuthorization,
            String relayEndpoint
    ) {
        // A LinkedHashMap keeps keys in insertion order and accepts null values. So session,
        // target, purpose and config may be null here, unlike in the Map.of payloads. The
        // transport config goes under ice_config.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("session", session);
        payload.put("target_device_id", targetDeviceId);
        payload.put("purpose", purpose);
        payload.put("ice_config", config);
        // The relay fields are left out entirely when null instead of being sent as null, so the
        // relay is optional for this offer.
        if (relayAuthorization != null) {
            payload.put("relay_authorization", relayAuthorization);
        }
        if (relayEndpoint != null) {
            payload.put("relay_endpoint", relayEndpoint);
        }
        return ipc.request("begin_backend_connection", payload, BackendConnectionOffer.class);
    }

    public BackendConnectionAnswer answerBackendConnection(BackendConnectionOffer offer, BackendTransportConfig config) {
        // Uses the same ice_config key as beginBackendConnection, but through Map.of, so offer and
        // config must both be non-null.
        return ipc.request("answer_backend_connection", Map.of(
                "offer", offer,
                "ice_config", config
        ), BackendConnectionAnswer.class);
    }

    public AutomaticSynchronizationResult synchronizeBackendConnection(
            BackendConnectionAnswer answer,
            List<ConnectivityCandidate> candidates,
            RelayAuthorization relayAuthorization,
            String relayEndpoint,
            Long maximumObjects,
            Long maximumBytesPerSecond
    ) {
        // Begins from the shared completion payload, which is mutable, and then adds the optional
        // transfer limits only when they are given.
        Map<String, Object> payload = backendCompletionPayload(
                answer,
                candidates,
                relayAuthorization,
                relayEndpoint
        );
        if (maximumObjects != null) {
            payload.put("max_objects", maximumObjects);
        }
        if (maximumBytesPerSecond != null) {
            payload.put("max_bytes_per_second", maximumBytesPerSecond);
        }
        // commit is always true, so this method cannot ask for a synchronization that does not
        // commit.
        payload.put("commit", true);
        return ipc.request("synchronize_backend_connection", payload, AutomaticSynchronizationResult.class);
    }

    public AutomaticJoinResult joinBackendGameplay(
            BackendConnectionAnswer answer,
            List<ConnectivityCandidate> candidates,
            RelayAuthorization relayAuthorization,
            String relayEndpoint
    ) {
        // Sends the same completion payload as synchronizeBackendConnection, without limits or the
        // commit flag, and decodes an AutomaticJoinResult.
        return ipc.request(
                "join_backend_gameplay",
                backendCompletionPayload(answer, candidates, relayAuthorization, relayEndpoint),
                AutomaticJoinResult.class
        );
    }

    private static Map<String, Object> backendCompletionPayload(
            BackendConnectionAnswer answer,
            List<ConnectivityCandidate> candidates,
            RelayAuthorization relayAuthorization,
            String relayEndpoint
    ) {
        // Returns a mutable LinkedHashMap so callers such as synchronizeBackendConnection can
        // append more keys after these.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("answer", answer);
        // The candidates are copied, so a null list or null element throws NullPointerException
        // before the relay fields are looked at.
        payload.put("candidates", List.copyOf(candidates));
        if (relayAuthorization != null) {
            payload.put("relay_authorization", relayAuthorization);
        }
        if (relayEndpoint != null) {
            payload.put("relay_endpoint", relayEndpoint);
        }
        return payload;
    }

    public SynchronizationResult synchronizePeer(
            PeerListenerInfo endpoint,
            String expectedDeviceId,
            String worldId
    ) {
        // Passes null for maximumObjects, which leaves max_objects out of the payload.
        return synchronizePeer(endpoint, expectedDeviceId, worldId, null);
    }

    public SynchronizationResult synchronizePeer(
            PeerListenerInfo endpoint,
            String expectedDeviceId,
            String worldId,
            Long maximumObjects
    ) {
        // Only the endpoint is null-checked, because its address() and port() are read directly.
        Objects.requireNonNull(endpoint, "endpoint");
        // A HashMap is used so the optional max_objects can be added. It also accepts null values,
        // so a null expectedDeviceId or worldId is stored under its key instead of throwing.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("address", endpoint.address());
        payload.put("port", endpoint.port());
        payload.put("expected_device_id", expectedDeviceId);
        payload.put("world_id", worldId);
        // commit is always true, as in the other synchronize calls.
        payload.put("commit", true);
        if (maximumObjects != null) {
            payload.put("max_objects", maximumObjects);
        }
        return ipc.request("synchronize_peer", payload, SynchronizationResult.class);
    }

    /**
     * Recovery status is asked for per world through the given coordinator. The reply is decoded
     * as WorldRecoveryStatus with no local processing.
     */
    @Override
    public WorldRecoveryStatus getWorldRecoveryStatus(
            String worldId,
            CoordinatorConnection coordinator
    ) {
        return ipc.request("get_world_recovery_status", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), WorldRecoveryStatus.class);
    }

    @Override
    public AutomaticPlayPreparation prepareWorldAutomatic(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options,
            Duration leaseDuration,
            String bindAddress
    ) {
        // The five-argument form fills in GameEnvironment.unspecified() as the runtime environment
        // and passes everything else through.
        return prepareWorldAutomatic(
                worldId,
                coordinator,
                options,
                leaseDuration,
                bindAddress,
                GameEnvironment.unspecified()
        );
    }

    @Override
    public AutomaticPlayPreparation prepareWorldAutomatic(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options,
            Duration leaseDuration,
            String bindAddress,
            GameEnvironment runtimeEnvironment
    ) {
        // Starts from the shared automatic-connection payload and adds the lease, the gameplay
        // bind address and the environment. The lease goes out in milliseconds, so
        // Duration.ofMinutes(5) becomes 300000. A null bindAddress is accepted by the HashMap.
        HashMap<String, Object> payload = automaticConnectionPayload(worldId, coordinator, options);
        payload.put("lease_millis", leaseDuration.toMillis());
        payload.put("gameplay_bind_address", bindAddress);
        // Only the runtime environment gets an explicit null check in this payload.
        payload.put(
                "runtime_environment",
                Objects.requireNonNull(runtimeEnvironment, "runtimeEnvironment")
        );
        return ipc.request("prepare_world_automatic", payload, AutomaticPlayPreparation.class);
    }

    @Override
    public AutomaticSynchronizationResult synchronizeWorldAutomatic(
            String worldId,
            String sourceDeviceId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options
    ) {
        HashMap<String, Object> payload = automaticConnectionPayload(worldId, coordinator, options);
        // The caller's source device is sent under target_device_id, meaning the device this side
        // connects to.
        payload.put("target_device_id", sourceDeviceId);
        payload.put("commit", true);
        return ipc.request(
                "synchronize_peer_automatic",
                payload,
                AutomaticSynchronizationResult.class
        );
    }

    @Override
    public BackgroundReplicaServiceInfo startBackgroundReplica(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options
    ) {
        HashMap<String, Object> payload = automaticConnectionPayload(worldId, coordinator, options);
        // The background replica always binds gameplay to loopback; callers cannot choose this
        // address.
        payload.put("gameplay_bind_address", "127.0.0.1");
        return ipc.request(
                "start_background_replica",
                payload,
                BackgroundReplicaServiceInfo.class
        );
    }

    @Override
    public void stopBackgroundReplica(String worldId) {
        // The reply is decoded as a Map and ignored.
        ipc.request("stop_background_replica", Map.of("world_id", worldId), Map.class);
    }

    @Override
    public CoordinatorWorldState canHost(String worldId, CoordinatorConnection coordinator) {
        // Sends the world and coordinator and returns the coordinator's world state as decoded.
        // Any decision about hosting is left to the caller.
        return ipc.request("can_host", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), CoordinatorWorldState.class);
    }

    @Override
    public HostingStartResult requestHosting(
            String worldId,
            CoordinatorConnection coordinator,
            Duration leaseDuration,
            String bindAddress
    ) {
        // Unlike prepareWorldAutomatic, this payload is built with Map.of, so bindAddress and
        // leaseDuration must be non-null.
        return ipc.request("request_hosting", Map.of(
                "world_id", worldId,
                "coordinator", coordinator,
                "lease_millis", leaseDuration.toMillis(),
                "gameplay_bind_address", bindAddress
        ), HostingStartResult.class);
    }

    @Override
    public SessionStatus activateHosting(
            String worldId,
            String sessionId,
            InetSocketAddress minecraftEndpoint,
            GameplayPeerEndpoint gameplayPeerEndpoint
    ) {
        // Splits the endpoint the same way as activateBackendGameplay, but under minecraft_address
        // and minecraft_port, and adds the gameplay peer endpoint object.
        return ipc.request("activate_hosting", Map.of(
                "world_id", worldId,
                "session_id", sessionId,
                "minecraft_address", minecraftEndpoint.getAddress().getHostAddress(),
                "minecraft_port", minecraftEndpoint.getPort(),
                "gameplay_peer_endpoint", gameplayPeerEndpoint
        ), SessionStatus.class);
    }

    @Override
    public SessionStatus hostingStatus(String worldId) {
        // Needs only the world id, with no coordinator, and decodes a SessionStatus.
        return ipc.request("hosting_status", Map.of("world_id", worldId), SessionStatus.class);
    }

    @Override
    public CoordinatorWorldState activeSession(String worldId, CoordinatorConnection coordinator) {
        // Sends the same world/coordinator pair as canHost and decodes the same
        // CoordinatorWorldState type.
        return ipc.request("active_session", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), CoordinatorWorldState.class);
    }

    @Override
    public LocalGameplayEndpoint joinSession(String worldId, CoordinatorConnection coordinator) {
        // The manual join path: it sends no ICE or relay settings and decodes a
        // LocalGameplayEndpoint.
        return ipc.request("join_session", Map.of(
                "world_id", worldId,
                "coordinator", coordinator
        ), LocalGameplayEndpoint.class);
    }

    @Override
    public AutomaticJoinResult joinSessionAutomatic(
            String worldId,
            CoordinatorConnection coordinator,
            List<String> stunUrls
    ) {
        // Wraps the plain STUN URL list in AutomaticConnectionOptions.directAndIce and delegates,
        // so both overloads send the same payload shape.
        return joinSessionAutomatic(
                worldId,
                coordinator,
                AutomaticConnectionOptions.directAndIce(stunUrls)
        );
    }

    @Override
    public AutomaticJoinResult joinSessionAutomatic(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options
    ) {
        // The payload is exactly the shared automatic-connection map, with no keys added.
        return ipc.request("join_session_automatic",
                automaticConnectionPayload(worldId, coordinator, options), AutomaticJoinResult.class);
    }

    @Override
    public void stopJoinProxy(String proxyId) {
        // Only the proxy id is sent, and the reply is ignored.
        ipc.request("stop_join_proxy", Map.of("proxy_id", proxyId), Map.class);
    }

    @Override
    public StopHostingResult stopHosting(String worldId, String sessionId) {
        // Delegates with Duration.ZERO, so handoff_wait_millis goes out as 0.
        return stopHostingGracefully(worldId, sessionId, Duration.ZERO);
    }

    @Override
    public StopHostingResult stopHostingGracefully(
            String worldId,
            String sessionId,
            Duration handoffWait
    ) {
        // The handoff wait is sent in milliseconds; Duration.ofSeconds(30), for example, becomes
        // 30000. A null Duration throws NullPointerException.
        return ipc.request("stop_hosting", Map.of(
                "world_id", worldId,
                "session_id", sessionId,
                "handoff_wait_millis", handoffWait.toMillis()
        ), StopHostingResult.class);
    }

    @Override
    public SessionStatus failHosting(String worldId, String sessionId, String reason) {
        // The reason text is forwarded as given; Map.of rejects a null reason.
        return ipc.request("fail_hosting", Map.of(
                "world_id", worldId,
                "session_id", sessionId,
                "reason", reason
        ), SessionStatus.class);
    }

    public void shutdown() {
        // Sends shutdown with an empty payload, and the decoded reply is discarded.
        ipc.request("shutdown", Map.of(), Map.class);
    }

    private static HashMap<String, Object> automaticConnectionPayload(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options
    ) {
        // Returned as a mutable HashMap so each caller can add its own keys, such as lease_millis,
        // target_device_id or gameplay_bind_address. options must be non-null, because its
        // accessors are read below.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("world_id", worldId);
        payload.put("coordinator", coordinator);
        // The ICE settings are fixed: one wildcard IPv4 bind address with port 0, a 5000 ms gather
        // timeout and a 10000 ms connect timeout. Only the STUN URLs come from options, and Map.of
        // makes a null URL list throw.
        payload.put("ice", Map.of(
                "stun_urls", options.stunUrls(),
                "bind_addresses", List.of("0.0.0.0:0"),
                "gather_timeout_millis", 5_000,
                "connect_timeout_millis", 10_000
        ));
        // The relay port is sent only together with a relay address. With no address, neither
        // relay key appears.
        if (options.relayAddress() != null) {
            payload.put("relay_address", options.relayAddress());
            payload.put("relay_port", options.relayPort());
        }
        // The bandwidth cap is optional and left out when unset.
        if (options.synchronizationBytesPerSecond() != null) {
            payload.put("max_bytes_per_second", options.synchronizationBytesPerSecond());
        }
        return payload;
    }

    private static String normalized(Path path) {
        // Resolves the path against the working directory and removes "." and ".." parts. For
        // example, with working directory /home/a, the path worlds/../saves/w becomes
        // "/home/a/saves/w". A null path throws with the message "path".
        return Objects.requireNonNull(path, "path").toAbsolutePath().normalize().toString();
    }
}
