/*
 * Coordinates one device's shared worlds across three parties: the native core, the local world
 * store and the remote control-plane backend. A bootstrap call must come first. It authenticates,
 * registers the account key and a signed device proof, and stores the result that requireBootstrap
 * hands to most later calls. Hosting acquires a fenced lease, starts listeners and registers the
 * session with the core. It then keeps two tasks per world on one shared scheduler thread: lease
 * renewal, and a 100 ms peer-trust refresh that also answers connection offers. Joiners find the
 * host through presence, trade offer and answer signals through the backend, then synchronize or
 * tunnel gameplay through the core.
 */
package dev.minonia.controlplane;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.AccountIdentity;
import dev.minonia.core.model.ActiveSessionInfo;
import dev.minonia.core.model.AutomaticJoinResult;
import dev.minonia.core.model.AutomaticSynchronizationResult;
import dev.minonia.core.model.BackendConnectionAnswer;
import dev.minonia.core.model.BackendConnectionOffer;
import dev.minonia.core.model.ConnectivityCandidate;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.DeviceRegistrationProof;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.GameplayPeerEndpoint;
import dev.minonia.core.model.PeerListenerInfo;
import dev.minonia.core.model.SnapshotManifest;
import dev.minonia.core.model.SnapshotVerification;
import dev.minonia.core.model.SynchronizationResult;
import dev.minonia.core.model.TransportMode;
import dev.minonia.core.model.TransportSelection;
import dev.minonia.core.model.WorldMetadata;
import dev.minonia.fabric.FabricMinoNiaService;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/// Game-facing backend-only runtime. It keeps Minecraft adapters agnostic while reusing the same native core for protocol invariants.
public final class BackendSharedWorldRuntime implements AutoCloseable {
    /**
     * Presence heartbeats are sent with this lifetime, and each locally built connectivity
     * candidate expires this long after it is created.
     */
    private static final Duration PRESENCE_TTL = Duration.ofSeconds(30);
    /**
     * Turns core model objects into the JSON carried by heartbeats and signals, and parses offers
     * and answers back. Field names become lower case with underscores, so a field exchangeId
     * travels as exchange_id.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();
    private final SharedWorldCoreClient core;
    private final FabricMinoNiaService worlds;
    private final ControlPlaneClient backend;
    /**
     * A single daemon thread runs every lease renewal, peer-trust refresh and authentication
     * refresh. These tasks never run at the same time, so one slow backend call delays the others.
     */
    private final ScheduledExecutorService renewals;
    private final BackendTransportPolicy transportPolicy;
    private final BackendTransportObserver transportObserver;
    /**
     * Holds one entry per world this runtime hosts. host claims the slot with putIfAbsent, and
     * publishStagedCheckpoint or close removes it.
     */
    private final ConcurrentMap<UUID, LocalAuthority> authorities = new ConcurrentHashMap<>();
    /**
     * Holds the most recent transport chosen per world by join or connectGameplay. Each new
     * connection to the same world overwrites it.
     */
    private final ConcurrentMap<UUID, BackendDtos.ConnectionDiagnostics> diagnostics = new ConcurrentHashMap<>();
    /**
     * Replaced by refreshAuthentication on the scheduler thread while caller threads read it,
     * hence volatile.
     */
    private volatile BackendDtos.Bootstrap bootstrap;
    private volatile PeerListenerInfo listener;
    private volatile ScheduledFuture<?> authenticationRefresh;
    /**
     * Set only when a refresh finds the device revoked and cleared on a successful refresh. While
     * set, requireBootstrap throws this same instance on every call.
     */
    private volatile RuntimeException authenticationFailure;
    /**
     * A non-null value is what enables periodic re-authentication. refreshAuthentication reuses it
     * together with deviceName.
     */
    private volatile String developmentAccount;
    private volatile String deviceName;
    private volatile FilamcSession session;

    public BackendSharedWorldRuntime(
        final SharedWorldCoreClient core,
        final FabricMinoNiaService worlds,
        final ControlPlaneClient backend
    ) {
        this(core, worlds, backend, BackendTransportPolicy.defaults());
    }

    public BackendSharedWorldRuntime(
        final SharedWorldCoreClient core,
        final FabricMinoNiaService worlds,
        final ControlPlaneClient backend,
        final BackendTransportPolicy transportPolicy
    ) {
        this(core, worlds, backend, transportPolicy, BackendTransportObserver.NONE);
    }

    public BackendSharedWorldRuntime(
        final SharedWorldCoreClient core,
        final FabricMinoNiaService worlds,
        final ControlPlaneClient backend,
        final BackendTransportPolicy transportPolicy,
        final BackendTransportObserver transportObserver
    ) {
        this.core = Objects.requireNonNull(core, "core");
        this.worlds = Objects.requireNonNull(worlds, "worlds");
        this.backend = Objects.requireNonNull(backend, "backend");
        this.transportPolicy = Objects.requireNonNull(transportPolicy, "transportPolicy");
        this.transportObserver = Objects.requireNonNull(transportObserver, "transportObserver");
        // The thread is a daemon, so pending renewals do not keep the JVM alive. It is handed to
        // the executor unstarted, and the executor starts it.
        this.renewals = Executors.newSingleThreadScheduledExecutor(runnable -> {
            return Thread.ofPlatform()
                .daemon()
                .name("sharedworld-backend-lease-renewal")
                .unstarted(runnable);
        });
    }

    /**
     * Wraps the development account name in an ArtificialTest source and runs the general
     * bootstrap below.
     */
    public BackendDtos.Bootstrap bootstrap(
        final String developmentAccount,
        final String displayName,
        final String deviceName
    ) {
        return bootstrap(new BackendAuthenticationSource.ArtificialTest(developmentAccount), displayName, deviceName);
    }

    /**
     * Order matters here. Login comes first, then account key registration, then the revocation
     * check, then device proof registration, and only then is state stored. A failure at any step
     * leaves the previous bootstrap and session untouched.
     */
    public BackendDtos.Bootstrap bootstrap(
        final BackendAuthenticationSource source,
        final String displayName,
        final String deviceName
    ) {
        Objects.requireNonNull(source, "source");
        final BackendDtos.Login accountLogin = source.authenticate(this.backend);
        // A null or blank display name falls back to the username from the login. For example, a
        // value of " " yields accountLogin.username().
        final String effectiveDisplayName = displayName == null || displayName.isBlank()
            ? accountLogin.username()
            : displayName;
        final AccountIdentity accountIdentity = this.core.initializeAccount(effectiveDisplayName);
        final BackendDtos.Account account = this.backend.registerIdentity(accountIdentity.publicKey());
        final DeviceIdentity local = this.core.deviceIdentity();
        // Matches the core's persistent device id against the account's registered devices. No
        // match is normal for a first registration.
        final BackendDtos.Device existing = this.backend.devices().stream()
            .filter(device -> device.sharedworldDeviceId().equals(local.deviceId()))
            .findFirst()
            .orElse(null);
        // A revoked device stops bootstrap before any new registration proof is signed or sent.
        if (existing != null && existing.revokedAt() != null) {
            throw new CoreException(CoreErrorCode.DEVICE_REVOKED, "This persistent SharedWorld device was revoked");
        }
        // The random nonce makes each registration proof distinct, even though the same device
        // identity signs it every time.
        final String nonce = "device-" + UUID.randomUUID();
        final DeviceRegistrationProof proof = this.core.createDeviceRegistrationProof(local, deviceName, nonce);
        final BackendDtos.DeviceRegistration registered = this.backend.registerDevice(proof);
        final BackendDtos.Bootstrap result = new BackendDtos.Bootstrap(
            accountLogin,
            registered.authentication(),
            account,
            registered.device(),
            local
        );
        this.bootstrap = result;
        // The session combines the backend account and device ids with the core-side device id and
        // is marked device-authenticated.
        this.session = new FilamcSession(
            account.accountId(),
            account.username(),
            registered.device().deviceId(),
            registered.device().sharedworldDeviceId(),
            FilamcSession.AuthenticationState.DEVICE_AUTHENTICATED
        );
        // Only sources that return a development account get automatic refresh. For any other
        // source, device authentication is never renewed by this class.
        this.developmentAccount = source.developmentAccountForRefresh().orElse(null);
        this.deviceName = deviceName;
        if (this.developmentAccount != null) {
            // The first refresh is timed from the expiry of the device authentication just issued.
            scheduleAuthenticationRefresh(registered.authentication().expiresAt());
        }
        return result;
    }

    public FilamcSession currentSession() {
        // Throws, rather than returning null, when bootstrap has not completed or the device was
        // revoked.
        requireBootstrap();
        return this.session;
    }

    public BackendDtos.World createSharedWorld(
        final Path source,
        final String name,
        final GameEnvironment environment
    ) {
        final BackendDtos.Bootstrap identity = requireBootstrap();
        // The world is registered locally under the account's identity user id. The backend record
        // then reuses the local world id and initial snapshot, so both sides share one world id.
        final WorldMetadata local = this.worlds.registerGeneratedWorld(
            source,
            name,
            identity.account().identityUserId(),
            environment
        );
        return this.backend.createWorld(UUID.fromString(local.worldId()), name, local.currentSnapshotId());
    }

    public BackendDtos.World convertSingleplayer(
        final String saveDirectory,
        final String name,
        final GameEnvironment environment
    ) {
        final BackendDtos.Bootstrap identity = requireBootstrap();
        // Same flow as createSharedWorld, but it starts from an existing singleplayer save
        // directory instead of a generated world.
        final WorldMetadata local = this.worlds.convertSingleplayer(
            saveDirectory,
            name,
            identity.account().identityUserId(),
            environment
        );
        return this.backend.createWorld(UUID.fromString(local.worldId()), name, local.currentSnapshotId());
    }

    public List<BackendDtos.World> listWorlds() {
        requireBootstrap();
        return this.backend.worlds();
    }

    public List<BackendDtos.Member> members(final UUID worldId) {
        return this.backend.members(worldId);
    }

    public BackendDtos.Signal sendSignal(
        final UUID worldId,
        final UUID sessionId,
        final long sessionEpoch,
        final UUID recipientDeviceId,
        final String kind,
        final JsonElement payload,
        final Duration ttl
    ) {
        requireBootstrap();
        // Signals are scoped by world, session and epoch, so the recipient can discard signals
        // from another session or epoch.
        return this.backend.sendSignal(worldId, sessionId, sessionEpoch, recipientDeviceId, kind, payload, ttl);
    }

    public List<BackendDtos.Signal> pollSignals() {
        requireBootstrap();
        return this.backend.pollSignals();
    }

    public BackendDtos.InvitationGrant invite(
        final UUID worldId,
        final UUID inviteeAccount,
        final String inviteeUserId,
        final Duration lifetime
    ) {
        // Reads the world's current membership revision and passes it as the expected revision for
        // the invite.
        final BackendDtos.World world = this.backend.world(worldId);
        // Each membership signature gets a fresh random nonce with an operation prefix, so two
        // identical operations still produce different signed payloads.
        final String nonce = "invite-" + UUID.randomUUID();
        return this.backend.invite(
            worldId,
            inviteeAccount,
            world.membershipRevision(),
            lifetime,
            this.core.signMembershipOperation("invite", worldId.toString(), inviteeUserId, nonce)
        );
    }

    public List<BackendDtos.Invitation> invitations(final String status) {
        return this.backend.invitations(status);
    }

    public BackendDtos.Invitation accept(
        final UUID worldId,
        final UUID invitationId,
        final long expectedRevision,
        final String secret
    ) {
        final String nonce = "accept-" + UUID.randomUUID();
        // The caller supplies the expected revision and the invitation secret. The signature binds
        // the world id and invitation id under "accept-invite".
        return this.backend.accept(
            invitationId,
            expectedRevision,
            secret,
            this.core.signMembershipOperation(
                "accept-invite",
                worldId.toString(),
                invitationId.toString(),
                nonce
            )
        );
    }

    public BackendDtos.Invitation reject(
        final UUID worldId,
        final UUID invitationId,
        final long expectedRevision
    ) {
        final String nonce = "reject-" + UUID.randomUUID();
        // Declining is signed as "decline-invite" over the world id and invitation id.
        return this.backend.reject(
            invitationId,
            expectedRevision,
            this.core.signMembershipOperation("decline-invite", worldId.toString(), invitationId.toString(), nonce)
        );
    }

    public BackendDtos.Invitation revokeInvitation(
        final UUID worldId,
        final UUID invitationId,
        final long expectedRevision
    ) {
        final String nonce = "revoke-invite-" + UUID.randomUUID();
        // Signed as "revoke-invite"; unlike invite, the expected revision comes from the caller.
        return this.backend.revokeInvitation(
            invitationId,
            expectedRevision,
            this.core.signMembershipOperation("revoke-invite", worldId.toString(), invitationId.toString(), nonce)
        );
    }

    public BackendDtos.World removeMember(
        final UUID worldId,
        final UUID memberAccount,
        final String memberUserId
    ) {
        // Like invite, this reads the live membership revision first and signs "remove-member"
        // over the member's user id.
        final BackendDtos.World world = this.backend.world(worldId);
        final String nonce = "remove-" + UUID.randomUUID();
        return this.backend.removeMember(
            worldId,
            memberAccount,
            world.membershipRevision(),
            this.core.signMembershipOperation("remove-member", worldId.toString(), memberUserId, nonce)
        );
    }

    public void revokeDevice(final UUID deviceId, final String sharedworldDeviceId) {
        final String nonce = "revoke-" + UUID.randomUUID();
        // The backend request names the backend device id, while the signature covers the
        // core-side sharedworld device id.
        this.backend.revokeDevice(
            deviceId,
            this.core.signMembershipOperation(
                "revoke-device",
                new UUID(0, 0).toString(),
                sharedworldDeviceId,
                nonce
            )
        );
    }

    /// Acquires the world, registers this Minecraft server as its durable session, and issues continuous fenced leases.
    public BackendDtos.HostedWorld host(
        final UUID worldId,
        final Duration leaseDuration
    ) {
        // Steps run in order: snapshot check, lease acquisition, listeners, activation, core
        // registration, presence, then background tasks.
        requireBootstrap();
        final WorldMetadata local = this.core.inspectWorld(worldId.toString());
        final BackendDtos.World remote = this.backend.world(worldId);
        // Only a replica whose head equals the backend canonical snapshot may host. Objects.equals
        // also accepts both being null, for example a world with no snapshot on either side.
        if (!Objects.equals(local.currentSnapshotId(), remote.canonicalSnapshotId())) {
            throw new CoreException(CoreErrorCode.STALE_PEER, "Local replica is not the backend canonical snapshot");
        }
        // Session acquisition is covered by a membership-signed operation too.
        final String subject = local.currentSnapshotId() == null ? "none" : local.currentSnapshotId();
        final String nonce = "acquire-" + UUID.randomUUID();
        final BackendDtos.LeaseGrant grant = this.backend.acquire(
            worldId,
            local.currentSnapshotId(),
            leaseDuration,
            this.core.signMembershipOperation("acquire-session", worldId.toString(), subject, nonce)
        );
        // The peer listener is shared by every world on this runtime. A gameplay listener is
        // started on each host call.
        final PeerListenerInfo peer = ensureListener();
        final dev.minonia.core.model.GameplayPeerEndpoint gameplay = this.core.startBackendGameplayListener("127.0.0.1");
        // Writes the endpoint as {"address", "port"}, the shape that gameplayEndpoint parses on
        // joining devices.
        final com.google.gson.JsonObject endpoint = new com.google.gson.JsonObject();
        endpoint.addProperty("address", gameplay.address());
        endpoint.addProperty("port", gameplay.port());
        final BackendDtos.Session active = this.backend.activate(
            grant.session().sessionId(),
            grant.fencingToken(),
            endpoint
        );
        // The core session names this device's core id as host and keeps the gameplay endpoint, so
        // renew can rebuild it unchanged.
        final ActiveSessionInfo coreSession = coreSession(active, requireBootstrap().localIdentity().deviceId(), gameplay);
        this.core.registerBackendAuthority(coreSession);
        // Publishes presence with the current snapshot. Joiners need this, because join fails with
        // PRESENCE_UNAVAILABLE when the host has no presence.
        heartbeat(worldId, local.currentSnapshotId(), peer);
        // Renewal runs every third of the lease, with a minimum of one second. A 30 s lease gives
        // 10 s; a 2 s lease gives 0, raised to 1 s. Three failures in a row therefore span about
        // one full lease after the last success.
        final long period = Math.max(1, leaseDuration.toSeconds() / 3);
        final LocalAuthority authority = new LocalAuthority(
            grant.fencingToken(),
            active,
            coreSession
        );
        // Atomic claim of the world slot. A repeated or concurrent host of the same world throws
        // SESSION_CONFLICT here.
        final LocalAuthority previous = this.authorities.putIfAbsent(worldId, authority);
        if (previous != null) {
            throw new CoreException(CoreErrorCode.SESSION_CONFLICT, "World is already hosted locally");
        }
        // The first renewal waits a full period, and authority.renewal is assigned as soon as
        // scheduling returns. renew relies on that field to cancel itself.
        authority.renewal = this.renewals.scheduleAtFixedRate(
            () -> renew(authority, leaseDuration),
            period,
            period,
            TimeUnit.SECONDS
        );
        // Starts immediately and repeats 100 ms after each run ends. A slow presence call
        // stretches the interval rather than queuing extra runs.
        authority.peerRefresh = this.renewals.scheduleWithFixedDelay(
            () -> refreshPeerTrust(worldId, authority),
            0,
            100,
            TimeUnit.MILLISECONDS
        );
        return new BackendDtos.HostedWorld(remote, active, grant.fencingToken(), peer.address(), peer.port());
    }

    /// Creates a snapshot of the world and publishes it as the handoff candidate.
    public BackendDtos.Session checkpointAndPublish(final UUID worldId) {
        // The new snapshot becomes the local head. That is what publishStagedCheckpoint checks
        // before publishing it.
        final SnapshotManifest snapshot = this.core.createSnapshot(worldId.toString());
        return publishStagedCheckpoint(worldId, snapshot.snapshotId());
    }

    /// Converts a snapshot that the Minecraft host has already persisted into the backend-owned handoff candidate.
    public BackendDtos.Session publishStagedCheckpoint(final UUID worldId, final String snapshotId) {
        // Throws if the world is not hosted here or its lease has already lapsed.
        final LocalAuthority authority = requireAuthority(worldId);
        final WorldMetadata local = this.core.inspectWorld(worldId.toString());
        // Refuses to publish when the repository head has moved since staging, for example after
        // another snapshot was taken.
        if (!Objects.equals(local.currentSnapshotId(), snapshotId)) {
            throw new CoreException(CoreErrorCode.STALE_PEER, "Staged handoff snapshot is no longer the local repository head");
        }
        // Both tasks stop before closing, so no renewal or offer answer runs against a closing
        // session. cancel(false) lets a task that is already running finish.
        authority.renewal.cancel(false);
        authority.peerRefresh.cancel(false);
        this.backend.beginClose(authority.session.sessionId(), authority.fencingToken);
        // The canonical snapshot is read after beginClose and passed as the expected predecessor
        // when publish swaps in the new snapshot.
        final BackendDtos.World before = this.backend.world(worldId);
        final BackendDtos.Session published = this.backend.publish(
            authority.session.sessionId(),
            authority.fencingToken,
            before.canonicalSnapshotId(),
            snapshotId
        );
        // The two-argument remove drops only this exact authority instance. After that, the core
        // forgets the authority and presence is marked offline.
        this.authorities.remove(worldId, authority);
        this.core.clearBackendAuthority(worldId.toString());
        this.backend.offline(worldId);
        return published;
    }

    /// Stages a local full-state candidate. Requires this runtime to hold a local authority for the world.
    public SnapshotManifest stageHandoffSnapshot(final UUID worldId) {
        // Only checks that a live authority exists. The caller later passes the returned snapshot
        // id to publishStagedCheckpoint.
        requireAuthority(worldId);
        return this.core.createSnapshot(worldId.toString());
    }

    /// Joins an active backend-authority session through verified presence and peer-to-peer repository synchronization.
    public BackendDtos.JoinedReplica join(final UUID worldId) {
        // A null limit means the full world must synchronize, or join throws.
        return join(worldId, null);
    }

    public BackendDtos.JoinedReplica join(final UUID worldId, final Long maximumObjects) {
        requireBootstrap();
        final BackendDtos.World world = this.backend.world(worldId);
        final BackendDtos.Session session = this.backend.activeSession(worldId);
        // Finds the active host's presence by its backend device id. The presence supplies the
        // host's core device id, public key and candidates.
        final BackendDtos.Presence source = this.backend.presence(worldId)
            .stream()
            .filter(value -> value.deviceId().equals(session.hostDeviceId()))
            .findFirst()
            .orElseThrow(() -> new CoreException(CoreErrorCode.PRESENCE_UNAVAILABLE, "Active host has no current presence"));
        // Trust is granted to the host's key for this one world only.
        final DeviceIdentity peer = new DeviceIdentity(
            1,
            source.sharedworldDeviceId(),
            source.publicKey(),
            Instant.now().toString()
        );
        this.core.trustPeer(peer, java.util.List.of(worldId.toString()));
        // A world that does not exist locally yet is allowed, and the first heartbeat then
        // advertises no snapshot. Any other core error propagates.
        WorldMetadata local = null;
        try {
            local = this.core.inspectWorld(worldId.toString());
        } catch (final CoreException failure) {
            if (failure.code() != CoreErrorCode.WORLD_NOT_FOUND) {
                throw failure;
            }
        }
        heartbeat(worldId, local == null ? null : local.currentSnapshotId(), ensureListener());
        final ActiveSessionInfo active = coreSession(
            session,
            source.sharedworldDeviceId(),
            gameplayEndpoint(session)
        );
        // A null grant means the policy disabled relays or none was available. Nulls are then
        // passed for relay peer and endpoint.
        final BackendDtos.RelayGrant relay = relay(worldId, session, "synchronization");
        final BackendConnectionOffer offer = this.core.beginBackendConnection(
            active,
            source.sharedworldDeviceId(),
            "synchronization",
            this.transportPolicy.ice(),
            relay == null ? null : relay.peer(),
            relay == null ? null : relay.endpoint()
        );
        // The offer is addressed to the host's backend device id. The answer is matched by the
        // exchange id the core generated for this offer.
        sendConnectionOffer(session, source.deviceId(), offer);
        final BackendConnectionAnswer answer = awaitConnectionAnswer(session, offer.exchangeId());
        // maximumObjects limits how much one call transfers. With a limit, an unfinished
        // synchronization returns normally so it can be continued later.
        final AutomaticSynchronizationResult connected =
            this.core.synchronizeBackendConnection(
                answer,
                candidates(source, session, false),
                relay == null ? null : relay.requester(),
                relay == null ? null : relay.endpoint(),
                maximumObjects,
                null
        );
        final SynchronizationResult result = connected.synchronization();
        // Without a limit, any status other than complete or already_current throws. With a limit,
        // other statuses return, and verification and the second heartbeat are skipped.
        if (maximumObjects == null && !isCompleteSynchronization(result.status())) {
            throw new CoreException(CoreErrorCode.TRANSFER_INCOMPLETE, "Peer synchronization did not complete");
        }
        if (isCompleteSynchronization(result.status())) {
            // Verifies against the backend canonical snapshot, not the host's session start. The
            // second heartbeat then advertises that snapshot as held locally.
            final SnapshotVerification verification = this.core.verifySnapshot(worldId.toString(), world.canonicalSnapshotId());
            if (!verification.valid()) {
                throw new CoreException(CoreErrorCode.REPLICA_UNVERIFIED, "Synchronized snapshot failed verification");
            }
            heartbeat(worldId, world.canonicalSnapshotId(), ensureListener());
        }
        // Diagnostics are recorded even when a limited synchronization stopped early.
        this.diagnostics.put(
            worldId,
            diagnostics(session, source.sharedworldDeviceId(), connected.transport())
        );
        return new BackendDtos.JoinedReplica(world, source, result, connected.transport());
    }

    static boolean isCompleteSynchronization(final String status) {
        // Both statuses count as done. already_current means nothing needed to move.
        return "complete".equals(status) || "already_current".equals(status);
    }

    public void activateGameplayBridge(
        final UUID worldId,
        final InetSocketAddress minecraftEndpoint
    ) {
        // Requires a live authority, so a lapsed lease throws AUTHORITY_LOST before the core
        // receives the local game address.
        final LocalAuthority authority = requireAuthority(worldId);
        this.core.activateBackendGameplay(authority.coreSession, minecraftEndpoint);
    }

    /// Negotiates the Minecraft gameplay tunnel through ICE/relay and joins the host's gameplay session.
    public AutomaticJoinResult connectGameplay(final UUID worldId) {
        // Mirrors join's discovery, trust and offer steps with the purpose "gameplay". There is no
        // repository synchronization, heartbeat or verification here.
        requireBootstrap();
        final BackendDtos.Session session = this.backend.activeSession(worldId);
        final BackendDtos.Presence source = this.backend.presence(worldId)
            .stream()
            .filter(value -> value.deviceId().equals(session.hostDeviceId()))
            .findFirst()
            .orElseThrow(() -> new CoreException(CoreErrorCode.PRESENCE_UNAVAILABLE, "Active host has no current presence"));
        this.core.trustPeer(
            new DeviceIdentity(1, source.sharedworldDeviceId(), source.publicKey(), Instant.now().toString()),
            java.util.List.of(worldId.toString())
        );
        final ActiveSessionInfo active = coreSession(session, source.sharedworldDeviceId(), gameplayEndpoint(session));
        final BackendDtos.RelayGrant relay = relay(worldId, session, "gameplay");
        final BackendConnectionOffer offer = this.core.beginBackendConnection(
            active,
            source.sharedworldDeviceId(),
            "gameplay",
            this.transportPolicy.ice(),
            relay == null ? null : relay.peer(),
            relay == null ? null : relay.endpoint()
        );
        sendConnectionOffer(session, source.deviceId(), offer);
        final BackendConnectionAnswer answer = awaitConnectionAnswer(session, offer.exchangeId());
        // Gameplay candidates come from the session's gameplay endpoint rather than the host's
        // presence candidates.
        final AutomaticJoinResult joined = this.core.joinBackendGameplay(
            answer,
            candidates(source, session, true),
            relay == null ? null : relay.requester(),
            relay == null ? null : relay.endpoint()
        );
        this.diagnostics.put(
            worldId,
            diagnostics(session, source.sharedworldDeviceId(), joined.transport())
        );
        return joined;
    }

    public Optional<BackendDtos.ConnectionDiagnostics> connectionDiagnostics(final UUID worldId) {
        // Empty until a join or gameplay connection to this world has succeeded.
        return Optional.ofNullable(this.diagnostics.get(worldId));
    }

    /**
     * Runs on the scheduler thread. Two failed renewals in a row are retried on schedule; the third
     * means the lease has lapsed, so it is recorded and stops further renewals. From then on
     * requireAuthority throws AUTHORITY_LOST for this world until the authority is removed.
     */
    private void renew(final LocalAuthority authority, final Duration duration) {
        try {
            // On success, the renewed session replaces the old one. The core session is rebuilt
            // from it while keeping the original gameplay endpoint.
            authority.session = this.backend.renew(authority.session.sessionId(), authority.fencingToken, duration);
            authority.coreSession = coreSession(
                authority.session,
                requireBootstrap().localIdentity().deviceId(),
                authority.coreSession.gameplayEndpoint()
            );
            this.core.registerBackendAuthority(authority.coreSession);
            // Any success resets the count, so only consecutive failures count toward the limit.
            authority.failedRenewals = 0;
        } catch (final RuntimeException failure) {
            // The counter runs 1 and 2 on the first two failures and returns. On the third it
            // reaches 3, which is not below 3, so the failure is recorded.
            if (++authority.failedRenewals < 3) {
                return;
            }
            authority.failure = failure;
            // Cancelling from inside its own run prevents further executions of this renewal.
            authority.renewal.cancel(false);
        }
    }

    /**
     * Synchronized so that bootstrap and refresh calls do not replace each other's future halfway
     * through. Any pending refresh is cancelled before the new one is scheduled.
     */
    private synchronized void scheduleAuthenticationRefresh(final String expiresAt) {
        if (this.authenticationRefresh != null) {
            this.authenticationRefresh.cancel(false);
        }
        long delayMillis;
        try {
            // Fires 30 s before expiry, but never sooner than 1 s. An expiry 10 minutes away gives
            // 570,000 ms; an expiry 20 s away gives -10 s, raised to 1,000 ms.
            delayMillis = Math.max(
                1_000,
                Duration.between(Instant.now(), Instant.parse(expiresAt)).minusSeconds(30).toMillis()
            );
        } catch (final RuntimeException invalidTimestamp) {
            // Fall back to a fixed delay when the expiry cannot be parsed.
            delayMillis = TimeUnit.MINUTES.toMillis(30);
        }
        this.authenticationRefresh = this.renewals.schedule(
            this::refreshAuthentication,
            delayMillis,
            TimeUnit.MILLISECONDS
        );
    }

    private void refreshAuthentication() {
        try {
            // Also fails if a revocation was recorded earlier. Such a failure is a CoreException
            // that is not DEVICE_REVOKED, so it falls into the 5 s retry.
            final BackendDtos.Bootstrap current = requireBootstrap();
            final String nonce = "device-refresh-" + UUID.randomUUID();
            // Reuses the stored development account and device name with a fresh nonce, so each
            // refresh proof is distinct.
            final BackendDtos.DeviceRegistration refreshed = this.backend.reauthenticateDevice(
                this.developmentAccount,
                this.core.createDeviceRegistrationProof(current.localIdentity(), this.deviceName, nonce)
            );
            // Only the device authentication and device record change. The account login, account
            // and local identity carry over.
            this.bootstrap = new BackendDtos.Bootstrap(
                current.accountAuthentication(),
                refreshed.authentication(),
                current.account(),
                refreshed.device(),
                current.localIdentity()
            );
            this.authenticationFailure = null;
            // The next refresh is timed from the new expiry, which keeps the cycle going.
            scheduleAuthenticationRefresh(refreshed.authentication().expiresAt());
        } catch (final CoreException failure) {
            if (failure.code() == CoreErrorCode.DEVICE_REVOKED) {
                // Revocation is final and is not retried.
                this.authenticationFailure = failure;
            } else {
                // Any other core failure retries after 5 s instead of waiting for the original
                // expiry.
                this.authenticationRefresh = this.renewals.schedule(
                    this::refreshAuthentication,
                    5,
                    TimeUnit.SECONDS
                );
            }
        } catch (final RuntimeException failure) {
            // Non-core failures, such as a network or parsing error, use the same 5 s retry.
            this.authenticationRefresh = this.renewals.schedule(
                this::refreshAuthentication,
                5,
                TimeUnit.SECONDS
            );
        }
    }

    /**
     * Reconciles world trust with current presence. Every present peer except this device is
     * trusted; devices trusted last tick but now absent are revoked. For example, previous {A,B}
     * and presence {B,C} trusts B and C and revokes A.
     */
    private void refreshPeerTrust(final UUID worldId, final LocalAuthority authority) {
        try {
            final java.util.Set<String> desired = new java.util.HashSet<>();
            // Presence entries are compared by core-side device id, the same id the local identity
            // carries.
            final String ownDevice = requireBootstrap().localIdentity().deviceId();
            for (final BackendDtos.Presence value : this.backend.presence(worldId)) {
                if (value.sharedworldDeviceId().equals(ownDevice)) {
                    continue;
                }
                desired.add(value.sharedworldDeviceId());
                this.core.trustPeer(
                    new DeviceIdentity(1, value.sharedworldDeviceId(), value.publicKey(), Instant.now().toString()),
                    java.util.List.of(worldId.toString())
                );
            }
            // Iterates over a copy of the previous trusted set. If the run fails before the set is
            // replaced, old entries stay, so missed revocations retry next tick.
            for (final String previous : java.util.Set.copyOf(authority.trustedDevices)) {
                if (!desired.contains(previous)) {
                    this.core.revokePeerWorld(previous, worldId.toString());
                }
            }
            authority.trustedDevices.clear();
            authority.trustedDevices.addAll(desired);
            // Offers are answered only after trust is updated, so an offer from a peer that just
            // appeared already has its key trusted.
            answerPendingSignals(authority);
        } catch (final RuntimeException ignored) {
            // The next scheduled tick retries against the current presence state.
        }
    }

    private void heartbeat(
        final UUID worldId,
        final String snapshotId,
        final PeerListenerInfo peer
    ) {
        final com.google.gson.JsonArray candidates = new com.google.gson.JsonArray();
        // At most one candidate is published: this device's peer listener as "address:port", with
        // the policy's kind. With no kind configured, the heartbeat carries an empty candidate
        // array.
        if (this.transportPolicy.publishedCandidateKind() != null) {
            candidates.add(GSON.toJsonTree(candidate(
                requireBootstrap().localIdentity().deviceId(),
                this.transportPolicy.publishedCandidateKind(),
                peer.address() + ":" + peer.port()
            )));
        }
        this.backend.heartbeat(
            worldId,
            candidates,
            snapshotId,
            PRESENCE_TTL
        );
    }

    private PeerListenerInfo ensureListener() {
        // Double-checked locking on the volatile field. The fast path skips the lock once a
        // listener exists, and the synchronized block ensures only one is started.
        final PeerListenerInfo value = this.listener;
        if (value != null) {
            return value;
        }
        synchronized (this) {
            if (this.listener == null) {
                // The peer listener binds to loopback only.
                this.listener = this.core.startPeerListener("127.0.0.1", 0);
            }
            return this.listener;
        }
    }

    private BackendDtos.Bootstrap requireBootstrap() {
        // A recorded revocation outranks a missing bootstrap, so a revoked device keeps getting
        // the revocation error.
        final RuntimeException failure = this.authenticationFailure;
        if (failure != null) {
            throw failure;
        }
        final BackendDtos.Bootstrap value = this.bootstrap;
        if (value == null) {
            throw new CoreException(CoreErrorCode.UNAUTHORIZED, "Backend account/device bootstrap has not completed");
        }
        return value;
    }

    public BackendDtos.Bootstrap currentBootstrap() {
        return requireBootstrap();
    }

    /**
     * Distinguishes a world never hosted here (SESSION_NOT_FOUND) from a lapsed lease
     * (AUTHORITY_LOST). The latter carries the third renewal failure as its cause.
     */
    private LocalAuthority requireAuthority(final UUID world) {
        final LocalAuthority value = this.authorities.get(world);
        if (value == null) {
            throw new CoreException(CoreErrorCode.SESSION_NOT_FOUND, "No local backend authority exists");
        }
        if (value.failure != null) {
            throw new CoreException(CoreErrorCode.AUTHORITY_LOST, "Backend lease renewal failed", value.failure);
        }
        return value;
    }

    private BackendDtos.RelayGrant relay(
        final UUID worldId,
        final BackendDtos.Session session,
        final String purpose
    ) {
        // Returning null lets callers fall back to connecting without a relay.
        if (!this.transportPolicy.requestRelay()) {
            return null;
        }
        try {
            // Requests a relay grant toward the host for one purpose and session epoch, valid for
            // 30 s.
            return this.backend.issueRelay(
                worldId,
                session.hostDeviceId(),
                purpose,
                session.sessionId(),
                session.epoch(),
                Duration.ofSeconds(30)
            );
        } catch (final CoreException failure) {
            // Only RELAY_UNAVAILABLE is absorbed. Other backend errors abort the connection
            // attempt.
            if (failure.code() == CoreErrorCode.RELAY_UNAVAILABLE) {
                return null;
            }
            throw failure;
        }
    }

    private void sendConnectionOffer(
        final BackendDtos.Session session,
        final UUID host,
        final BackendConnectionOffer offer
    ) {
        final com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        // The offer is wrapped as {"offer": ...}, the key answerPendingSignals reads on the host.
        payload.add("offer", GSON.toJsonTree(offer));
        this.backend.sendSignal(
            session.worldId(),
            session.sessionId(),
            session.epoch(),
            host,
            "offer",
            payload,
            Duration.ofSeconds(30)
        );
        // The observer is notified only after the signal was accepted, because a failed send
        // throws first.
        this.transportObserver.offerPublished(offer);
    }

    private BackendConnectionAnswer awaitConnectionAnswer(
        final BackendDtos.Session session,
        final String exchangeId
    ) {
        // System.nanoTime gives a 15 s deadline that is unaffected by wall-clock changes. Polling
        // repeats every 50 ms until then.
        final long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (System.nanoTime() < deadline) {
            java.util.List<BackendDtos.Signal> signals;
            try {
                signals = this.backend.pollSignals();
            } catch (final CoreException failure) {
                // Only a coordinator outage is tolerated. Any other polling error ends the wait
                // immediately.
                if (failure.code() != CoreErrorCode.COORDINATOR_UNAVAILABLE) {
                    throw failure;
                }
                // A coordinator outage counts as an empty poll until the deadline.
                signals = java.util.List.of();
            }
            for (final BackendDtos.Signal signal : signals) {
                // Keeps only answers for this session and epoch. The exchange id check below then
                // ties the answer to this specific offer.
                if (!signal.kind().equals("answer")
                    || !signal.sessionId().equals(session.sessionId())
                    || signal.sessionEpoch() != session.epoch()) {
                    continue;
                }
                final BackendConnectionAnswer answer = GSON.fromJson(
                    signal.payload().getAsJsonObject().get("answer"),
                    BackendConnectionAnswer.class
                );
                if (answer.exchangeId().equals(exchangeId)) {
                    return answer;
                }
            }
            try {
                Thread.sleep(50L);
            } catch (final InterruptedException interrupted) {
                // Restores the interrupt flag before converting the interrupt into a signalling
                // error, so callers up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new CoreException(CoreErrorCode.SIGNALING_UNAVAILABLE, "Connection negotiation was interrupted");
            }
        }
        // Reached when no matching answer arrived within 15 s.
        throw new CoreException(CoreErrorCode.SIGNALING_UNAVAILABLE, "Host did not answer the backend connection offer");
    }

    private void answerPendingSignals(final LocalAuthority authority) {
        // Runs on the scheduler thread from refreshPeerTrust about every 100 ms. Only offers for
        // the authority's current session and epoch are answered.
        for (final BackendDtos.Signal signal : this.backend.pollSignals()) {
            if (!signal.kind().equals("offer")
                || !signal.sessionId().equals(authority.session.sessionId())
                || signal.sessionEpoch() != authority.session.epoch()) {
                continue;
            }
            // Each offer is answered on its own virtual thread, so core connection work never
            // blocks the shared scheduler thread.
            Thread.startVirtualThread(() -> {
                try {
                    final BackendConnectionOffer offer = GSON.fromJson(
                        signal.payload().getAsJsonObject().get("offer"),
                        BackendConnectionOffer.class
                    );
                    final BackendConnectionAnswer answer = this.core.answerBackendConnection(
                        offer,
                        this.transportPolicy.ice()
                    );
                    final com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
                    payload.add("answer", GSON.toJsonTree(answer));
                    // The answer goes back to the offer's sender with the same world, session and
                    // epoch, which is what awaitConnectionAnswer filters on.
                    this.backend.sendSignal(
                        signal.worldId(),
                        signal.sessionId(),
                        signal.sessionEpoch(),
                        signal.senderDeviceId(),
                        "answer",
                        payload,
                        Duration.ofSeconds(30)
                    );
                } catch (final RuntimeException ignored) {
                    // The requester times out on its own when no answer arrives.
                }
            });
        }
    }

    private java.util.List<ConnectivityCandidate> candidates(
        final BackendDtos.Presence remote,
        final BackendDtos.Session session,
        final boolean gameplay
    ) {
        // Candidates are built only when the policy names a kind. Otherwise the core gets an empty
        // list.
        final String kind = this.transportPolicy.publishedCandidateKind();
        if (kind == null) {
            return java.util.List.of();
        }
        final String endpoint;
        if (gameplay) {
            final GameplayPeerEndpoint value = gameplayEndpoint(session);
            endpoint = value.address() + ":" + value.port();
        } else {
            // For synchronization, the first presence candidate's address is used. heartbeat
            // writes that address as "address:port".
            final com.google.gson.JsonArray candidates = remote.candidates().getAsJsonArray();
            if (candidates.isEmpty()) {
                return java.util.List.of();
            }
            endpoint = candidates.get(0).getAsJsonObject().get("address").getAsString();
        }
        // The single candidate is attributed to the remote device, not this one.
        return java.util.List.of(candidate(remote.sharedworldDeviceId(), kind, endpoint));
    }

    private static ConnectivityCandidate candidate(
        final String deviceId,
        final String kind,
        final String endpoint
    ) {
        final Instant now = Instant.now();
        return new ConnectivityCandidate(
            UUID.randomUUID().toString().replace("-", ""),
            deviceId,
            kind,
            endpoint,
            endpoint,
            kind.equals("lan") ? 2_000_000_000L : 1_000_000_000L,
            now.toString(),
            now.plus(PRESENCE_TTL).toString()
        );
    }

    private static GameplayPeerEndpoint gameplayEndpoint(final BackendDtos.Session session) {
        // A null or non-object endpoint means the host never activated a gameplay endpoint, so
        // gameplay cannot be joined.
        if (session.gameplayEndpoint() == null || !session.gameplayEndpoint().isJsonObject()) {
            throw new CoreException(CoreErrorCode.GAMEPLAY_UNAVAILABLE, "Host has no gameplay endpoint");
        }
        final com.google.gson.JsonObject value = session.gameplayEndpoint().getAsJsonObject();
        // Reads the same address and port keys that host wrote during activation.
        return new GameplayPeerEndpoint(value.get("address").getAsString(), value.get("port").getAsInt());
    }

    /**
     * Maps the backend session into the core's model. The host id is the core-side device id
     * supplied by the caller, not the backend device id.
     */
    private static ActiveSessionInfo coreSession(
        final BackendDtos.Session value,
        final String hostDeviceId,
        final GameplayPeerEndpoint endpoint
    ) {
        return new ActiveSessionInfo(
            1,
            value.worldId().toString(),
            value.sessionId().toString(),
            value.epoch(),
            hostDeviceId,
            value.startingSnapshotId(),
            value.status(),
            value.createdAt(),
            value.leaseExpiresAt(),
            endpoint
        );
    }

    private static BackendDtos.ConnectionDiagnostics diagnostics(
        final BackendDtos.Session value,
        final String remoteDeviceId,
        final TransportSelection selection
    ) {
        // The relayed flag is true only for TRANSPORT_MODE RELAY; every other mode reports it
        // false.
        return new BackendDtos.ConnectionDiagnostics(
            "connected",
            selection.mode(),
            selection.mode() == TransportMode.RELAY,
            remoteDeviceId,
            value.worldId(),
            value.sessionId(),
            value.epoch(),
            null
        );
    }

    @Override
    public void close() {
        // Stops each hosted world's renewal and peer-refresh tasks.
        this.authorities.values().forEach(value -> {
            value.renewal.cancel(false);
            value.peerRefresh.cancel(false);
        });
        // Clears local authorities without publishing or marking presence offline.
        this.authorities.clear();
        if (this.authenticationRefresh != null) {
            this.authenticationRefresh.cancel(false);
        }
        // shutdownNow also interrupts any task that is running at that moment.
        this.renewals.shutdownNow();
    }

    /**
     * Per-world hosting state. renew replaces session and coreSession, the peer-refresh task owns
     * trustedDevices, and failure, once set, makes requireAuthority throw.
     */
    private static final class LocalAuthority {
        /**
         * The fencing token from lease acquisition stays fixed for the life of this authority.
         * Every renewal, close and publish presents it.
         */
        private final String fencingToken;
        private final java.util.Set<String> trustedDevices = ConcurrentHashMap.newKeySet();
        private volatile BackendDtos.Session session;
        private volatile ActiveSessionInfo coreSession;
        private volatile ScheduledFuture<?> renewal;
        private volatile ScheduledFuture<?> peerRefresh;
        private volatile RuntimeException failure;
        /** Consecutive failed renewals; touched only on the scheduler thread. */
        private int failedRenewals;

        private LocalAuthority(
            final String fencingToken,
            final BackendDtos.Session session,
            final ActiveSessionInfo coreSession
        ) {
            this.fencingToken = fencingToken;
            this.session = session;
            this.coreSession = coreSession;
        }
    }
}
