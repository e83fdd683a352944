/*
 * Passes Minecraft-side requests through to a SharedWorldCoreClient, adding two checks of its own
 * for world creation and conversion. Before a save is handed to Core, it asks the
 * WorldActivityGuard whether that save is open and refuses with CONVERSION_UNSAFE if it is.
 * Singleplayer conversions first turn a save directory name into a path through
 * MinecraftSaveLocator. The "shared" variants run the local create or convert step, then register
 * the new world id with a coordinator, and return the local metadata. All other methods delegate
 * one-to-one, and the class holds no state beyond its three final collaborators.
 */
package dev.minonia.fabric;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.AccountIdentity;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.CoordinatorWorldState;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.InvitationGrant;
import dev.minonia.core.model.InvitationInfo;
import dev.minonia.core.model.MembershipInfo;
import dev.minonia.core.model.PeerListenerInfo;
import dev.minonia.core.model.RegisteredDevice;
import dev.minonia.core.model.SharedWorldDiscovery;
import dev.minonia.core.model.SynchronizationResult;
import dev.minonia.core.model.TrustedPeer;
import dev.minonia.core.model.WorldMetadata;
import dev.minonia.core.model.WorldPresence;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

/** Minecraft-facing service facade over the Core client. */
public final class FabricMinoNiaService {
    private final SharedWorldCoreClient core;
    private final MinecraftSaveLocator saves;
    private final WorldActivityGuard activityGuard;

    public FabricMinoNiaService(SharedWorldCoreClient core, MinecraftSaveLocator saves,
            WorldActivityGuard activityGuard) {
        this.core = Objects.requireNonNull(core, "core");
        this.saves = Objects.requireNonNull(saves, "saves");
        this.activityGuard = Objects.requireNonNull(activityGuard, "activityGuard");
    }

    /** Registers a generated world only after the caller has fully closed it. */
    public WorldMetadata registerGeneratedWorld(Path fullyClosedMinecraftSave, String displayName,
            String ownerId, GameEnvironment environment) {
        // The guard is asked before Core sees the path, so an open save never reaches createWorld.
        requireClosed(fullyClosedMinecraftSave);
        return core.createWorld(displayName, ownerId, fullyClosedMinecraftSave, environment);
    }

    /** World-creation flow: complete and close the Minecraft save before calling this method. */
    public WorldMetadata createSharedWorld(Path fullyClosedMinecraftSave, String displayName, String ownerId,
            GameEnvironment environment, CoordinatorConnection coordinator) {
        // Going through registerGeneratedWorld means the closure check applies here too.
        WorldMetadata local = registerGeneratedWorld(fullyClosedMinecraftSave, displayName, ownerId, environment);
        // The local world already exists by this point, so an exception from coordinator
        // registration leaves it in place. The returned CoordinatorWorldState is dropped in favour
        // of the local metadata.
        core.registerSharedWorld(local.worldId(), coordinator);
        return local;
    }

    /** Converts an already closed singleplayer save. */
    public WorldMetadata convertSingleplayer(String saveDirectoryName, String displayName, String ownerId,
            GameEnvironment environment) {
        // locate throws INVALID_PATH or INVALID_WORLD for names outside the saves folder or saves
        // without level.dat, before the guard is consulted.
        Path source = saves.locate(saveDirectoryName);
        requireClosed(source);
        return core.convertWorld(displayName, ownerId, source, true, environment);
    }

    /** Converts a closed singleplayer save, then registers the converted world. */
    public WorldMetadata convertSingleplayerShared(String saveDirectoryName, String displayName, String ownerId,
            GameEnvironment environment, CoordinatorConnection coordinator) {
        // Same order as createSharedWorld: a local conversion that passed the closure check comes
        // first, then coordinator registration.
        WorldMetadata local = convertSingleplayer(saveDirectoryName, displayName, ownerId, environment);
        core.registerSharedWorld(local.worldId(), coordinator);
        return local;
    }

    public List<WorldMetadata> listLocalWorlds() {
        return core.listWorlds();
    }

    /**
     * Unlike the create and convert variants, this returns the coordinator's state instead of
     * local metadata.
     */
    public CoordinatorWorldState registerSharedWorld(String sharedWorldId, CoordinatorConnection coordinator) {
        return core.registerSharedWorld(sharedWorldId, coordinator);
    }

    public WorldMetadata inspectWorld(String sharedWorldId) {
        return core.inspectWorld(sharedWorldId);
    }

    public DeviceIdentity deviceIdentity() {
        return core.deviceIdentity();
    }

    public AccountIdentity accountIdentity() {
        return core.accountIdentity();
    }

    public TrustedPeer trustPeer(DeviceIdentity peer, List<String> sharedWorldIds) {
        return core.trustPeer(peer, sharedWorldIds);
    }

    public TrustedPeer pinCoordinator(DeviceIdentity coordinator) {
        return core.pinCoordinator(coordinator);
    }

    public PeerListenerInfo startPeerListener(String bindAddress, int port) {
        return core.startPeerListener(bindAddress, port);
    }

    public SynchronizationResult synchronizePeer(PeerListenerInfo peerEndpoint, String expectedPeerDeviceId,
            String sharedWorldId) {
        return core.synchronizePeer(peerEndpoint, expectedPeerDeviceId, sharedWorldId);
    }

    public List<MembershipInfo> listMinoNia(CoordinatorConnection coordinator) {
        return core.listMinoNia(coordinator);
    }

    public MembershipInfo listMembers(String sharedWorldId, CoordinatorConnection coordinator) {
        return core.listMembers(sharedWorldId, coordinator);
    }

    public InvitationGrant inviteUser(String sharedWorldId, String targetUserId, Duration ttl,
            CoordinatorConnection coordinator) {
        return core.inviteUser(sharedWorldId, targetUserId, ttl, coordinator);
    }

    public MembershipInfo acceptInvitation(String sharedWorldId, String invitationId, String invitationSecret,
            CoordinatorConnection coordinator) {
        return core.acceptInvitation(sharedWorldId, invitationId, invitationSecret, coordinator);
    }

    public InvitationInfo declineInvitation(String sharedWorldId, String invitationId,
            CoordinatorConnection coordinator) {
        return core.declineInvitation(sharedWorldId, invitationId, coordinator);
    }

    public MembershipInfo removeMember(String sharedWorldId, String userId, CoordinatorConnection coordinator) {
        return core.removeMember(sharedWorldId, userId, coordinator);
    }

    public List<RegisteredDevice> listRegisteredDevices(CoordinatorConnection coordinator) {
        return core.listRegisteredDevices(coordinator);
    }

    public void revokeDevice(String deviceId, CoordinatorConnection coordinator) {
        core.revokeDevice(deviceId, coordinator);
    }

    public WorldPresence queryPresence(String sharedWorldId, CoordinatorConnection coordinator) {
        return core.queryPresence(sharedWorldId, coordinator);
    }

    public SharedWorldDiscovery discoverSharedWorld(String sharedWorldId, CoordinatorConnection coordinator) {
        return core.discoverSharedWorld(sharedWorldId, coordinator);
    }

    private void requireClosed(Path source) {
        // The path is made absolute and normalized so it can match guard entries written with a
        // relative or ".."-containing form; MinecraftWorldActivityTracker normalizes its own
        // entries the same way.
        if (activityGuard.isWorldActive(source.toAbsolutePath().normalize())) {
            throw new CoreException(CoreErrorCode.CONVERSION_UNSAFE,
                    "Minecraft world must be fully closed before Shared World operations");
        }
    }
}
