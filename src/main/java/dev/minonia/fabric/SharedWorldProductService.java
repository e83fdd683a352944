/*
 * Combines the world registry service and the session service into player-facing Shared Worlds
 * calls. Every call is bound to one coordinator connection and, where needed, to the connectivity
 * options and lease duration fixed at construction. Listing joins coordinator memberships with
 * local world metadata and per-world recovery status. World creation and conversion register the
 * world locally, authorise it with the optional trust authorizer, then register it with the
 * coordinator. `userMessage` turns core error codes into text for players.
 */
package dev.minonia.fabric;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.AutomaticSynchronizationResult;
import dev.minonia.core.model.BackgroundReplicaServiceInfo;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.CoordinatorWorldState;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.InvitationGrant;
import dev.minonia.core.model.MembershipInfo;
import dev.minonia.core.model.PlayWorldResult;
import dev.minonia.core.model.ReplicaLocationHint;
import dev.minonia.core.model.SessionStatus;
import dev.minonia.core.model.SharedWorldView;
import dev.minonia.core.model.StopHostingResult;
import dev.minonia.core.model.SynchronizationProgress;
import dev.minonia.core.model.TransportMode;
import dev.minonia.core.model.WorldAvailabilityState;
import dev.minonia.core.model.WorldMetadata;
import dev.minonia.core.model.WorldRecoveryStatus;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Product-facing operations for Shared Worlds.
 *
 * <p>This service delegates to the platform and session services.
 */
public final class SharedWorldProductService {
    private final FabricMinoNiaService worlds;
    private final FabricSharedWorldSessionService sessions;
    private final CoordinatorConnection coordinator;
    private final AutomaticConnectionOptions connectivity;
    /**
     * Passed only to `playWorld`, as the lease requested when hosting.
     */
    private final Duration leaseDuration;
    /**
     * Applied to a world id to get the local path that `playWorld` hosts from.
     */
    private final Function<String, Path> workingWorld;
    /**
     * Optional; when null, every authorisation step in this class is skipped.
     */
    private final CoordinatorTrustAuthorizer coordinatorTrust;

    /**
     * The public constructor supplies no trust authorizer, so worlds are never authorised through
     * it.
     */
    public SharedWorldProductService(FabricMinoNiaService worlds, FabricSharedWorldSessionService sessions,
                                     CoordinatorConnection coordinator, AutomaticConnectionOptions connectivity,
                                     Duration leaseDuration, Function<String, Path> workingWorld) {
        this(worlds, sessions, coordinator, connectivity, leaseDuration, workingWorld, null);
    }

    SharedWorldProductService(FabricMinoNiaService worlds, FabricSharedWorldSessionService sessions,
                              CoordinatorConnection coordinator, AutomaticConnectionOptions connectivity,
                              Duration leaseDuration, Function<String, Path> workingWorld,
                              CoordinatorTrustAuthorizer coordinatorTrust) {
        this.worlds = Objects.requireNonNull(worlds, "worlds");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.connectivity = Objects.requireNonNull(connectivity, "connectivity");
        this.leaseDuration = Objects.requireNonNull(leaseDuration, "leaseDuration");
        this.workingWorld = Objects.requireNonNull(workingWorld, "workingWorld");
        this.coordinatorTrust = coordinatorTrust;
    }

    public List<SharedWorldView> listMinoNia() {
        // Local worlds are keyed by world id. `Collectors.toMap` throws IllegalStateException if
        // two local worlds share an id.
        Map<String, WorldMetadata> local = worlds.listLocalWorlds().stream()
                .collect(Collectors.toMap(WorldMetadata::worldId, world -> world));
        List<SharedWorldView> result = new ArrayList<>();
        List<MembershipInfo> memberships = worlds.listMinoNia(coordinator);
        if (coordinatorTrust != null) {
            // All listed world ids are authorised in one call before any status is queried.
            coordinatorTrust.authorizeAll(memberships.stream().map(MembershipInfo::worldId).toList());
        }
        for (MembershipInfo membership : memberships) {
            // `local.get` returns null for a membership with no local copy, so views may carry
            // null metadata. Status is fetched once per membership, so N memberships mean N status
            // queries.
            result.add(new SharedWorldView(membership, local.get(membership.worldId()),
                    sessions.getWorldStatus(membership.worldId(), coordinator)));
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(result);
    }

    public WorldRecoveryStatus getWorldStatus(String worldId) {
        return sessions.getWorldStatus(worldId, coordinator);
    }

    public PlayWorldResult playWorld(String worldId) {
        // The working path is resolved per call, so the function's current mapping for this id is
        // what gets hosted.
        return sessions.playWorld(worldId, workingWorld.apply(worldId), coordinator, connectivity, leaseDuration);
    }

    public CoordinatorWorldState activeSession(String worldId) {
        return sessions.activeSession(worldId, coordinator);
    }

    public StopHostingResult stopHosting(String worldId) {
        return sessions.stopHosting(worldId);
    }

    public SessionStatus localHostingStatus(String worldId) {
        return sessions.hostingStatus(worldId);
    }

    public CompletableFuture<AutomaticSynchronizationResult> synchronizeWorld(String worldId) {
        WorldRecoveryStatus status = getWorldStatus(worldId);
        // Only a world in SYNC_REQUIRED can be synchronised. Any other state throws
        // SESSION_CONFLICT here, synchronously, rather than returning a failed future.
        if (status.state() != WorldAvailabilityState.SYNC_REQUIRED) {
            throw new CoreException(CoreErrorCode.SESSION_CONFLICT,
                    "Synchronization is not available while the world is " + status.state());
        }
        // The first eligible hint in list order is used. If none qualifies, this throws
        // CANONICAL_SOURCE_UNAVAILABLE, which userMessage maps.
        ReplicaLocationHint source = status.replicaHints().stream()
                .filter(ReplicaLocationHint::eligibleSource)
                .findFirst()
                .orElseThrow(() -> new CoreException(CoreErrorCode.CANONICAL_SOURCE_UNAVAILABLE,
                        "Canonical source is unavailable"));
        // Only the chosen hint's device id reaches the session service, as the peer to pull from.
        return sessions.synchronizeWorld(worldId, source.deviceId(), coordinator, connectivity);
    }

    public SynchronizationProgress getSyncProgress(String worldId) {
        return sessions.getSyncProgress(worldId, coordinator);
    }

    public BackgroundReplicaServiceInfo enableBackgroundSynchronization(String worldId) {
        return sessions.startBackgroundReplica(worldId, coordinator, connectivity);
    }

    public void disableBackgroundSynchronization(String worldId) {
        sessions.stopBackgroundReplica(worldId);
    }

    public WorldMetadata createSharedWorld(Path generatedWorld, String name, String ownerId,
                                           GameEnvironment environment) {
        // The world is registered locally first because its id comes from that result. The id is
        // authorised before the coordinator learns of the world.
        WorldMetadata world = worlds.registerGeneratedWorld(generatedWorld, name, ownerId, environment);
        if (coordinatorTrust != null) {
            coordinatorTrust.authorize(world.worldId());
        }
        worlds.registerSharedWorld(world.worldId(), coordinator);
        return world;
    }

    /** Creates a shared world attributed to the signed-in player account. */
    public WorldMetadata createSharedWorld(Path generatedWorld, String name, GameEnvironment environment) {
        // The owner id comes from the signed-in account identity at call time.
        return createSharedWorld(generatedWorld, name, worlds.accountIdentity().userId(), environment);
    }

    public WorldMetadata convertSingleplayer(String saveDirectory, String name, String ownerId,
                                             GameEnvironment environment) {
        // Same order as `createSharedWorld`: local conversion, authorisation, then coordinator
        // registration.
        WorldMetadata world = worlds.convertSingleplayer(saveDirectory, name, ownerId, environment);
        if (coordinatorTrust != null) {
            coordinatorTrust.authorize(world.worldId());
        }
        worlds.registerSharedWorld(world.worldId(), coordinator);
        return world;
    }

    /** Converts an existing world attributed to the signed-in player account. */
    public WorldMetadata convertSingleplayer(String saveDirectory, String name, GameEnvironment environment) {
        return convertSingleplayer(saveDirectory, name, worlds.accountIdentity().userId(), environment);
    }

    public MembershipInfo listMembers(String worldId) {
        return worlds.listMembers(worldId, coordinator);
    }

    public InvitationGrant inviteMember(String worldId, String userId, Duration lifetime) {
        return worlds.inviteUser(worldId, userId, lifetime, coordinator);
    }

    public MembershipInfo removeMember(String worldId, String userId) {
        return worlds.removeMember(worldId, userId, coordinator);
    }

    public TransportMode getConnectivityStatus(String worldId) {
        // Each call re-queries the full recovery status and returns only its connectivity path.
        return getWorldStatus(worldId).connectivityPath();
    }

    public WorldRecoveryStatus getRecoveryStatus(String worldId) {
        // Identical to `getWorldStatus`; both query the session service afresh.
        return getWorldStatus(worldId);
    }

    /**
     * Maps related failure codes to one shared message, for example STALE_PEER and
     * CANONICAL_CHANGED. An exception with a null code makes this enum switch throw
     * NullPointerException.
     */
    public static String userMessage(CoreException failure) {
        return switch (failure.code()) {
            case CANONICAL_SOURCE_UNAVAILABLE -> "The latest world state is currently unavailable. " +
                    "An up-to-date member device must come online.";
            case STALE_PEER, CANONICAL_CHANGED -> "The world changed while synchronizing. " +
                    "Shared Worlds will retry safely.";
            case REPLICA_INCOMPLETE, TRANSFER_INCOMPLETE -> "The local replica is incomplete and cannot host yet.";
            case SNAPSHOT_CORRUPTION, REPLICA_UNVERIFIED -> "The local replica failed integrity verification.";
            case INSUFFICIENT_DISK_SPACE -> "There is not enough free disk space to synchronize or safely restore this world.";
            case MEMBERSHIP_DENIED, DEVICE_REVOKED -> "This account or device is no longer authorized for the world.";
            case PROTOCOL_INCOMPATIBLE, UNSUPPORTED_VERSION -> "This world requires a compatible game or mod version.";
            case COORDINATOR_UNAVAILABLE -> "Shared Worlds coordination is unavailable. Try again shortly.";
            case RELAY_UNAVAILABLE, NAT_TRAVERSAL_FAILED, PEER_UNAVAILABLE -> "No network path to an authorized world device is currently available.";
            // Unlisted codes fall back to the exception's own message, which may not be worded for
            // players.
            default -> failure.getMessage();
        };
    }
}
