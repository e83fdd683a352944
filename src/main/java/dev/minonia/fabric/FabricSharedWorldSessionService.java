/*
 * Connects the shared-world core to a local Minecraft process for playing, hosting, joining and
 * synchronizing worlds. To host, the core first prepares or requests a session.
 * activatePreparedHost then prepares the managed working world, starts Minecraft, waits until it
 * is ready, and only then activates the session in the core. It registers the running host in the
 * hosts map and watches the session's closure and failure futures to finalize or fail the session.
 * stopHosting and hostingStatus also take entries out of that map and shut the game down.
 */
package dev.minonia.fabric;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldSessionCore;
import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.AutomaticJoinResult;
import dev.minonia.core.model.AutomaticPlayAction;
import dev.minonia.core.model.AutomaticPlayPreparation;
import dev.minonia.core.model.AutomaticSynchronizationResult;
import dev.minonia.core.model.BackgroundReplicaServiceInfo;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.CoordinatorWorldState;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.HostingStartResult;
import dev.minonia.core.model.LocalGameplayEndpoint;
import dev.minonia.core.model.PlayWorldResult;
import dev.minonia.core.model.SessionStatus;
import dev.minonia.core.model.StopHostingResult;
import dev.minonia.core.model.SynchronizationProgress;
import dev.minonia.core.model.WorldRecoveryStatus;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricSharedWorldSessionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FabricSharedWorldSessionService.class);

    private final SharedWorldSessionCore core;
    private final MinecraftSessionAdapter minecraft;
    private final Duration startupTimeout;
    private final Duration shutdownTimeout;
    private final GameEnvironment runtimeEnvironment;
    /**
     * Holds one running host per world in this process. Callbacks remove entries with remove(key,
     * value), so a callback from an older session cannot remove a newer host of the same world.
     */
    private final ConcurrentHashMap<String, RunningHost> hosts = new ConcurrentHashMap<>();

    public FabricSharedWorldSessionService(
            SharedWorldSessionCore core,
            MinecraftSessionAdapter minecraft,
            Duration startupTimeout,
            Duration shutdownTimeout) {
        // Delegates with a built-in GameEnvironment; callers that know the actual runtime values
        // use the five-argument constructor.
        this(core, minecraft, startupTimeout, shutdownTimeout, new GameEnvironment("26.2", "0.19.5", null));
    }

    public FabricSharedWorldSessionService(
            SharedWorldSessionCore core,
            MinecraftSessionAdapter minecraft,
            Duration startupTimeout,
            Duration shutdownTimeout,
            GameEnvironment runtimeEnvironment) {
        this.core = Objects.requireNonNull(core, "core");
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        // requirePositive rejects null, zero and negative durations at construction rather than at
        // first use.
        this.startupTimeout = requirePositive(startupTimeout, "startupTimeout");
        this.shutdownTimeout = requirePositive(shutdownTimeout, "shutdownTimeout");
        this.runtimeEnvironment = Objects.requireNonNull(runtimeEnvironment, "runtimeEnvironment");
    }

    public CoordinatorWorldState canHost(String worldId, CoordinatorConnection coordinator) {
        return core.canHost(worldId, coordinator);
    }

    public WorldRecoveryStatus getWorldStatus(String worldId, CoordinatorConnection coordinator) {
        return core.getWorldRecoveryStatus(worldId, coordinator);
    }

    public SynchronizationProgress getSyncProgress(String worldId, CoordinatorConnection coordinator) {
        // Fetches the full recovery status on each call and returns only its synchronization part.
        return getWorldStatus(worldId, coordinator).synchronization();
    }

    public PlayWorldResult playWorld(
            String worldId,
            Path managedWorkingWorld,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options,
            Duration leaseDuration) {
        // The core chooses the action, and the local host address is passed as 127.0.0.1.
        AutomaticPlayPreparation preparation = core.prepareWorldAutomatic(
                worldId,
                coordinator,
                options,
                leaseDuration,
                "127.0.0.1",
                runtimeEnvironment);
        // UNAVAILABLE returns the status with neither a join endpoint nor a hosting session.
        if (preparation.action() == AutomaticPlayAction.UNAVAILABLE) {
            return new PlayWorldResult(preparation.action(), preparation.status(), null, null);
        }
        if (preparation.action() == AutomaticPlayAction.JOIN_REMOTE) {
            AutomaticJoinResult joined = core.joinSessionAutomatic(worldId, coordinator, options);
            WorldRecoveryStatus status = preparation.status();
            // The join happens first. A background copy starts only when a host exists and the
            // local snapshot differs from the canonical one. Its future is not awaited, so play
            // does not wait for the copy; a failed copy is logged.
            if (status.currentHost() != null
                    && !Objects.equals(status.localSnapshotId(), status.canonicalSnapshotId())) {
                synchronizeWorld(worldId, status.currentHost(), coordinator, options).whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        LOGGER.warn("Background copy of Shared World {} failed", worldId, failure);
                    }
                });
            }
            return new PlayWorldResult(preparation.action(), status, joined.endpoint(), null);
        }
        // Any action other than UNAVAILABLE and JOIN_REMOTE takes the hosting path. It needs a
        // hosting result from the core, and a missing one throws a NullPointerException naming
        // "hosting".
        HostingStartResult hosting = Objects.requireNonNull(preparation.hosting(), "hosting");
        SessionStatus active = activatePreparedHost(worldId, managedWorkingWorld, hosting);
        return new PlayWorldResult(preparation.action(), preparation.status(), null, active);
    }

    public CompletableFuture<AutomaticSynchronizationResult> synchronizeWorld(
            String worldId,
            String sourceDeviceId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options) {
        // Each call starts a new virtual thread. An exception from the core completes the future
        // exceptionally rather than throwing here.
        return CompletableFuture.supplyAsync(() -> core.synchronizeWorldAutomatic(
                worldId,
                sourceDeviceId,
                coordinator,
                options), command -> Thread.startVirtualThread(command));
    }

    public BackgroundReplicaServiceInfo startBackgroundReplica(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options) {
        return core.startBackgroundReplica(worldId, coordinator, options);
    }

    public void stopBackgroundReplica(String worldId) {
        core.stopBackgroundReplica(worldId);
    }

    public SessionStatus startHosting(
            String worldId,
            Path managedWorkingWorld,
            CoordinatorConnection coordinator,
            Duration leaseDuration) {
        // This is a quick early rejection. Two concurrent starts can both pass it, and the
        // putIfAbsent in activatePreparedHost catches the second.
        if (hosts.containsKey(worldId)) {
            throw new CoreException(CoreErrorCode.SESSION_CONFLICT,
                    "This world is already hosted by this Minecraft process");
        }
        HostingStartResult preparing = core.requestHosting(worldId, coordinator, leaseDuration, "127.0.0.1");
        return activatePreparedHost(worldId, managedWorkingWorld, preparing);
    }

    private SessionStatus activatePreparedHost(
            String worldId,
            Path managedWorkingWorld,
            HostingStartResult preparing) {
        // The session ID is read before the try block so the catch can report the failure against
        // it.
        String sessionId = preparing.status().session().sessionId();
        MinecraftSessionAdapter.RunningSession running = null;
        try {
            minecraft.prepareWorkingWorld(managedWorkingWorld.toAbsolutePath().normalize());
            running = minecraft.start(managedWorkingWorld.toAbsolutePath().normalize());
            // activateHosting runs only after Minecraft reports ready, so the core receives the
            // game's endpoint only once it is up; a timeout falls into the catch below.
            running.awaitReady(startupTimeout);
            SessionStatus active = core.activateHosting(
                    worldId,
                    sessionId,
                    running.gameplayEndpoint(),
                    preparing.gameplayPeerEndpoint());
            RunningHost host = new RunningHost(sessionId, running);
            // If another thread registered a host for this world meanwhile, this Minecraft session
            // is shut down and a conflict thrown. The catch then also fails this session in the
            // core.
            if (hosts.putIfAbsent(worldId, host) != null) {
                running.requestGracefulShutdown();
                throw new CoreException(CoreErrorCode.SESSION_CONFLICT, "Hosting started concurrently for this world");
            }
            // Handles Minecraft closing outside stopHosting. The callback acts only if it still
            // finds this host registered and removes it. A failed closure fails the session; a
            // normal one finalizes it, and if that throws, the error is logged and failHosting is
            // tried.
            running.externalClosure().whenComplete((ignored, completionFailure) -> {
                if (!hosts.remove(worldId, host)) {
                    return;
                }
                if (completionFailure != null) {
                    core.failHosting(worldId, sessionId, safeReason(completionFailure));
                    return;
                }
                try {
                    StopHostingResult stopped = core.stopHostingGracefully(
                            worldId,
                            sessionId,
                            Duration.ofSeconds(8));
                    LOGGER.info("Finalized Shared World {} after Save and Quit with snapshot {}",
                            worldId,
                            stopped.snapshotId());
                } catch (RuntimeException exception) {
                    LOGGER.error("Could not finalize Shared World {} after Minecraft closed", worldId, exception);
                    try {
                        core.failHosting(worldId, sessionId, safeReason(exception));
                    } catch (RuntimeException ignoredFailure) {
                        // The finalization failure has already been logged.
                    }
                }
            });
            // The future signals a failure either by completing with a value or by completing
            // exceptionally; both count. A null value with no exception does nothing.
            running.unexpectedFailure().whenComplete((failure, completionFailure) -> {
                Throwable cause = failure != null ? failure : completionFailure;
                if (cause != null && hosts.remove(worldId, host)) {
                    core.failHosting(worldId, sessionId, safeReason(cause));
                }
            });
            return active;
        } catch (RuntimeException exception) {
            // Once Minecraft has started, it is asked to shut down before the session is failed in
            // the core, and the original exception is rethrown unchanged.
            if (running != null) {
                try {
                    running.requestGracefulShutdown();
                } catch (RuntimeException ignored) {
                    // Preserve the original failure.
                }
            }
            core.failHosting(worldId, sessionId, safeReason(exception));
            throw exception;
        }
    }

    /**
     * Order matters: request shutdown, wait up to shutdownTimeout for a closed world, and only
     * then finalize in the core. The entry is removed on both outcomes, and on failure the session
     * is marked failed and the exception rethrown.
     */
    public StopHostingResult stopHosting(String worldId) {
        RunningHost host = hosts.get(worldId);
        if (host == null) {
            throw new CoreException(CoreErrorCode.SESSION_NOT_FOUND, "No local Minecraft host session exists");
        }
        try {
            host.session.requestGracefulShutdown();
            host.session.awaitSafelyClosed(shutdownTimeout);
            StopHostingResult result = core.stopHostingGracefully(
                    worldId,
                    host.sessionId,
                    Duration.ofSeconds(8));
            hosts.remove(worldId, host);
            return result;
        } catch (RuntimeException exception) {
            hosts.remove(worldId, host);
            core.failHosting(worldId, host.sessionId, safeReason(exception));
            throw exception;
        }
    }

    public LocalGameplayEndpoint join(String worldId, CoordinatorConnection coordinator) {
        return core.joinSession(worldId, coordinator);
    }

    /**
     * Same join as the next overload, but takes only a list of STUN URLs instead of full
     * connection options.
     */
    public AutomaticJoinResult joinAutomatically(
            String worldId,
            CoordinatorConnection coordinator,
            List<String> stunUrls) {
        return core.joinSessionAutomatic(worldId, coordinator, stunUrls);
    }

    public AutomaticJoinResult joinAutomatically(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options) {
        return core.joinSessionAutomatic(worldId, coordinator, options);
    }

    public void leave(LocalGameplayEndpoint endpoint) {
        // Stops the local join proxy identified by the endpoint's proxy ID.
        core.stopJoinProxy(endpoint.proxyId());
    }

    public CoordinatorWorldState activeSession(String worldId, CoordinatorConnection coordinator) {
        return core.activeSession(worldId, coordinator);
    }

    public SessionStatus hostingStatus(String worldId) {
        SessionStatus status = core.hostingStatus(worldId);
        // When the core reports "authority_lost", the host is dropped from the map before shutdown
        // is requested. The closure and failure callbacks then find nothing to remove and stay
        // idle, and the status is still returned.
        if ("authority_lost".equals(status.session().state())) {
            RunningHost host = hosts.remove(worldId);
            if (host != null) {
                try {
                    host.session.requestGracefulShutdown();
                } catch (RuntimeException ignored) {
                    // This host has lost authority; a failed shutdown request is not reported.
                }
            }
        }
        return status;
    }

    private static Duration requirePositive(Duration duration, String name) {
        Objects.requireNonNull(duration, name);
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return duration;
    }

    /**
     * A null or blank message becomes the exception's simple class name. A longer message is cut
     * to 256 characters, so a 300-character message keeps its first 256.
     */
    private static String safeReason(Throwable failure) {
        String message = failure.getMessage();
        if (message == null || message.isBlank()) {
            return failure.getClass().getSimpleName();
        }
        return message.length() <= 256 ? message : message.substring(0, 256);
    }

    /**
     * Pairs the core's session ID with the Minecraft session. Record equality over both fields is
     * what hosts.remove(worldId, host) compares.
     */
    private record RunningHost(
            String sessionId,
            MinecraftSessionAdapter.RunningSession session) {
    }
}
