/*
 * Opens a managed world directory in the client's integrated server and waits until it is fully
 * loaded. It then publishes the world to LAN on a free port and exposes it as a loopback endpoint.
 * start queues the open on the client and returns a session at once, and awaitReady must be called
 * before gameplayEndpoint; it polls every 25 ms. requestGracefulShutdown saves and disconnects, or
 * defers the disconnect while the world is still opening, and awaitSafelyClosed polls until the
 * server has stopped and the client has let go of it. A virtual thread watches the published
 * server and completes externalClosure when the world closes without a shutdown request; errors
 * thrown while opening complete unexpectedFailure.
 */
package dev.minonia.fabric;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Reference adapter using Minecraft's world-opening flow on the integrated server. */
public final class IntegratedMinecraftSessionAdapter implements MinecraftSessionAdapter {
    private final Minecraft minecraft;

    public IntegratedMinecraftSessionAdapter(Minecraft minecraft) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
    }

    @Override public void prepareWorkingWorld(Path worldDirectory) {
        Path directory = worldDirectory.toAbsolutePath().normalize();
        // start splits the path into a storage root (the parent) and a level name (the file name),
        // so a filesystem root, which has neither, is rejected here.
        if (!Files.isDirectory(directory) || directory.getFileName() == null || directory.getParent() == null) {
            throw new CoreException(CoreErrorCode.HOST_START_FAILED,
                    "Managed SharedWorld directory is unavailable");
        }
    }

    @Override public MinecraftSessionAdapter.RunningSession start(Path worldDirectory) {
        Path directory = worldDirectory.toAbsolutePath().normalize();
        ReferenceRunningSession session = new ReferenceRunningSession(minecraft);
        // The open runs later through the client's execute, so start returns before the world
        // loads, and errors surface only through the failure future.
        minecraft.execute(() -> {
            try {
                // For example, /games/managed/w1 gives the storage source /games/managed and the
                // level name "w1".
                LevelStorageSource source =
                        LevelStorageSource.createDefault(directory.getParent());
                new WorldOpenFlows(minecraft, source).openWorld(
                        directory.getFileName().toString(), () -> { });
            } catch (RuntimeException exception) {
                // Only RuntimeExceptions are captured. Completing failure makes awaitReady throw
                // HOST_START_FAILED and lets the deferred-shutdown watcher and awaitSafelyClosed
                // stop waiting.
                session.failure.complete(exception);
            }
        });
        return session;
    }

    private static final class ReferenceRunningSession implements MinecraftSessionAdapter.RunningSession {
        private final Minecraft minecraft;
        private final CompletableFuture<Void> externalClosure = new CompletableFuture<>();
        private final CompletableFuture<Throwable> failure = new CompletableFuture<>();
        /**
         * Ensures that at most one deferred-shutdown watcher thread is started per session.
         */
        private final AtomicBoolean deferredShutdownStarted = new AtomicBoolean();
        /**
         * Set only after the LAN publish succeeds; a null value makes requestGracefulShutdown
         * defer.
         */
        private volatile IntegratedServer server;
        /**
         * Recorded as soon as any singleplayer server appears, so awaitSafelyClosed can follow a
         * world that was never published.
         */
        private volatile IntegratedServer openingServer;
        private volatile InetSocketAddress endpoint;
        /**
         * Set before shutdown begins so the monitor thread does not report a requested close as an
         * external one.
         */
        private volatile boolean shutdownRequested;

        private ReferenceRunningSession(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        @Override public void awaitReady(Duration timeout) {
            // A zero or negative timeout skips the loop entirely and throws TIMEOUT without
            // checking readiness.
            long deadline = System.nanoTime() + timeout.toNanos();
            while (System.nanoTime() < deadline) {
                if (failure.isDone()) {
                    throw new CoreException(CoreErrorCode.HOST_START_FAILED,
                            "Minecraft world failed to open");
                }
                IntegratedServer candidate = minecraft.getSingleplayerServer();
                if (candidate != null) {
                    // Remembered even when the world is not ready yet, for the shutdown paths.
                    openingServer = candidate;
                }
                // The candidate is compared against a fresh getSingleplayerServer read, because
                // the client's server may change between the two calls.
                if (isWorldReadyForHosting(candidate != null
                                && candidate == minecraft.getSingleplayerServer(),
                        candidate != null && candidate.isRunning(),
                        candidate != null && candidate.isReady(),
                        minecraft.getConnection() != null,
                        minecraft.level != null,
                        minecraft.player != null)) {
                    int publishedPort;
                    try {
                        // Publishing runs as a task on the server, and join blocks this thread
                        // until it finishes. A world that is already published keeps its existing
                        // port.
                        publishedPort = candidate.submit(() -> {
                            if (!candidate.isPublished()) {
                                int availablePort = selectGameplayPort();
                                if (!candidate.publishServer(
                                        MinecraftServer.MultiplayerScope.LAN, availablePort)) {
                                    // -1 marks a rejected publish, and the port check below turns
                                    // it into HOST_START_FAILED.
                                    return -1;
                                }
                            }
                            return candidate.getPort();
                        }).join();
                    } catch (CompletionException exception) {
                        throw new CoreException(CoreErrorCode.HOST_START_FAILED,
                                "Minecraft gameplay listener could not be published", exception.getCause());
                    }
                    if (publishedPort <= 0) {
                        throw new CoreException(CoreErrorCode.HOST_START_FAILED,
                                "Minecraft gameplay listener could not be published");
                    }
                    server = candidate;
                    endpoint = new InetSocketAddress(InetAddress.getLoopbackAddress(), publishedPort);
                    // Monitoring starts only after a successful publish, so externalClosure can
                    // complete only for a published world.
                    monitor(candidate);
                    return;
                }
                sleepBriefly();
            }
            throw new CoreException(CoreErrorCode.TIMEOUT,
                    "Minecraft integrated server startup timed out");
        }

        @Override public InetSocketAddress gameplayEndpoint() {
            if (endpoint == null) {
                throw new CoreException(CoreErrorCode.HOST_START_FAILED,
                        "Minecraft server is not ready");
            }
            return endpoint;
        }

        @Override public CompletableFuture<Void> externalClosure() {
            return externalClosure;
        }

        @Override public CompletableFuture<Throwable> unexpectedFailure() {
            return failure;
        }

        @Override public void requestGracefulShutdown() {
            // Setting the flag first keeps the monitor from completing externalClosure for this
            // close, even if the world shuts down quickly.
            shutdownRequested = true;
            IntegratedServer active = server;
            if (active == null) {
                // No published server yet, so the disconnect is left to a watcher that waits for
                // the world to finish loading.
                deferShutdownUntilWorldLoadSettles();
                return;
            }
            if (active.isRunning()) {
                // The save runs as a task on the server and blocks until done; it is skipped once
                // the server has stopped running.
                active.submit(() -> active.saveEverything(true, true, true)).join();
            }
            // The disconnect itself is queued on the client, so this method can return before the
            // world has closed.
            disconnectIfCurrent(active);
        }

        /**
         * Returns at once when no server was ever published and no shutdown was deferred while the
         * world was opening (or opening failed); a deferred shutdown waits for the opening world.
         * After detach it waits an extra 10 × 25 ms = 250 ms.
         */
        @Override public void awaitSafelyClosed(Duration timeout) {
            // As in awaitReady, a non-positive timeout throws TIMEOUT at once.
            long deadline = System.nanoTime() + timeout.toNanos();
            while (System.nanoTime() < deadline) {
                // Prefers the published server and falls back to the one seen while opening.
                IntegratedServer active = server != null ? server : openingServer;
                if (active == null) {
                    // Nothing to wait for when no deferred shutdown is pending or opening failed;
                    // otherwise it waits for a server to appear.
                    if (!deferredShutdownStarted.get() || failure.isDone()) {
                        return;
                    }
                    sleepBriefly();
                    continue;
                }
                if (isWorldSafelyDetached(active.isStopped(),
                        minecraft.getSingleplayerServer() != active,
                        minecraft.level == null)) {
                    // The extra 250 ms matches the settle delay used by the monitor.
                    for (int i = 0; i < 10; i++) {
                        sleepBriefly();
                    }
                    return;
                }
                sleepBriefly();
            }
            throw new CoreException(CoreErrorCode.TIMEOUT,
                    "Minecraft integrated server shutdown timed out");
        }

        private void monitor(IntegratedServer observed) {
            // The loop exits only when all three hold at once: the server has stopped, the client
            // no longer points to it, and the client level is gone. It then waits 10 × 25 ms
            // before deciding.
            Thread.startVirtualThread(() -> {
                while (!observed.isStopped()
                        || minecraft.getSingleplayerServer() == observed
                        || minecraft.level != null) {
                    sleepBriefly();
                }
                for (int i = 0; i < 10; i++) {
                    sleepBriefly();
                }
                // An interrupt during the waits throws from sleepBriefly and ends the thread
                // without completing externalClosure.
                if (!shutdownRequested) {
                    externalClosure.complete(null);
                }
            });
        }

        /**
         * Waits for the world to appear unless opening failed. If the server then vanishes or stops
         * first, the watcher just exits. Otherwise it disconnects only once the world is fully
         * ready.
         */
        private void deferShutdownUntilWorldLoadSettles() {
            // Later calls return at once, so repeated shutdown requests share one watcher.
            if (!deferredShutdownStarted.compareAndSet(false, true)) {
                return;
            }
            Thread.startVirtualThread(() -> {
                while (true) {
                    IntegratedServer current = minecraft.getSingleplayerServer();
                    // Keeps polling while no server has shown up and opening has not failed.
                    if (current == null && openingServer == null && !failure.isDone()) {
                        sleepBriefly();
                        continue;
                    }
                    // A server that vanished or stopped needs no disconnect, so the watcher exits;
                    // this also covers a failed open with no server.
                    if (current == null || current.isStopped()) {
                        return;
                    }
                    if (openingServer == null) {
                        // Records the server so awaitSafelyClosed has something to wait on.
                        openingServer = current;
                    }
                    if (isWorldReadyForHosting(current == minecraft.getSingleplayerServer(),
                            current.isRunning(), current.isReady(),
                            minecraft.getConnection() != null,
                            minecraft.level != null, minecraft.player != null)) {
                        // Disconnecting only once the world is fully ready, so the load is not cut
                        // short partway.
                        disconnectIfCurrent(current);
                        return;
                    }
                    sleepBriefly();
                }
            });
        }

        private void disconnectIfCurrent(IntegratedServer expected) {
            minecraft.execute(() -> {
                // The identity check skips the disconnect if a different world has become current
                // by the time the task runs.
                if (minecraft.getSingleplayerServer() == expected) {
                    minecraft.disconnectWithSavingScreen();
                }
            });
        }

        private static void sleepBriefly() {
            try {
                // Sets the fixed 25 ms polling interval used by every wait loop. On interrupt, the
                // flag is restored before the PROCESS_FAILURE is thrown.
                Thread.sleep(25L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE,
                        "Minecraft lifecycle wait was interrupted", exception);
            }
        }
    }

    /** Whether the opened world is fully loaded and ready to be published for hosting. */
    static boolean isWorldReadyForHosting(boolean currentServer, boolean running,
            boolean serverReady, boolean clientConnected, boolean levelLoaded, boolean playerAttached) {
        // All six must be true. For example, a running, ready server with a connection and level
        // but no player yet gives false.
        return currentServer && running && serverReady && clientConnected
                && levelLoaded && playerAttached;
    }

    /** Whether the server has stopped and the client has fully detached from the world. */
    static boolean isWorldSafelyDetached(boolean serverStopped, boolean serverDetached,
            boolean levelDetached) {
        // All three must hold; a stopped server that the client still references as its level
        // gives false.
        return serverStopped && serverDetached && levelDetached;
    }

    /** Picks a free gameplay port through Minecraft's port allocator. */
    static int selectGameplayPort() {
        int port = HttpUtil.getAvailablePort();
        // Rejects 0, negative values and anything above 65535, the largest TCP port.
        if (port <= 0 || port > 65535) {
            throw new CoreException(CoreErrorCode.HOST_START_FAILED,
                    "Minecraft could not allocate a gameplay port");
        }
        return port;
    }
}
