// Stand-in for Minecraft's MinecraftServer, written for this project.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one world on its own "Server thread": it locks the world folder (session.lock), is ready
 * after its first tick, runs submitted tasks, and on halt saves level.dat and unlocks the folder.
 */
public abstract class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin");
    private final Path worldDir;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile WorldData worldData;
    private volatile boolean running;
    private volatile boolean ready;
    private volatile boolean stopped;
    private Thread thread;

    protected MinecraftServer(Path worldDir, WorldData worldData) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.worldData = worldData;
    }

    public enum MultiplayerScope { LAN }

    /** Stand-in start: locks the world folder and starts the server thread. */
    public synchronized void start() {
        try {
            Files.writeString(worldDir.resolve(LevelStorageSource.LOCK_FILE), "locked by pid " + ProcessHandle.current().pid() + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot lock world " + worldDir + ": " + e.getMessage(), e);
        }
        running = true;
        thread = Thread.ofPlatform().name("Server thread").start(this::runServer);
    }

    private void runServer() {
        try {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            ready = true;
            while (running) {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LOGGER.error("Integrated server crashed", e);
        } finally {
            running = false;
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            saveEverything(true, true, true);
            onStopping();
            try {
                Files.deleteIfExists(worldDir.resolve(LevelStorageSource.LOCK_FILE));
            } catch (IOException e) {
                LOGGER.warn("Cannot unlock world {}", worldDir, e);
            }
            stopped = true;
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        }
    }

    /** Called on the server thread while stopping, after the last save. */
    protected void onStopping() {
    }

    /** Stops the server; with wait, returns once it has saved, unlocked and stopped. */
    public void halt(boolean waitForShutdown) {
        running = false;
        Thread serverThread = thread;
        if (waitForShutdown && serverThread != null && serverThread != Thread.currentThread()) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The published port, or -1 while not published. */
    public int getPort() {
        return -1;
    }

    /** Runs the task on the server thread (at once when called there); fails once the server has stopped. */
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        };
        if (Thread.currentThread() == thread) {
            run.run();
        } else if (stopped) {
            result.completeExceptionally(new IllegalStateException("The server has stopped"));
        } else {
            tasks.add(run);
        }
        return result;
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    /** Writes level.dat (lastPlayed = now). */
    public synchronized boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        try {
            worldData = worldData.write(worldDir);
            return true;
        } catch (IOException e) {
            LOGGER.error("Cannot save world {}", worldDir, e);
            return false;
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }
}
