/*
 * Launches the sidecar as a child process with a random per-launch token in its environment, reads
 * one JSON readiness line from its stdout, then builds an IPC client and requires a passing health
 * check before reporting it as running. Daemon tasks on a shared executor drain stderr and wait
 * for exit. If the current process exits when neither close nor failed-start cleanup caused it,
 * the unexpected-termination future completes. start, close, isRunning and exit handling all lock
 * on the manager, and a successful start must be followed by close before starting again.
 */
package dev.minonia.core.process;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.minonia.core.CoreEndpoint;
import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.IpcClient;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.diagnostics.FilamcDiagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts, monitors, and shuts down one Rust Core sidecar. */
public final class CoreProcessManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("minonia-core-process");
    /**
     * Maps snake_case keys such as protocol_version onto the camelCase fields of ReadyEvent.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    private enum State { STOPPED, STARTING, RUNNING, STOPPING }

    private final CoreProcessConfig config;
    /**
     * Each start submits three blocking tasks here: the exit wait, the stderr drain and the
     * readiness read. Daemon threads mean a task stuck on a pipe does not keep the JVM alive.
     */
    private final ExecutorService ioExecutor = Executors.newThreadPerTaskExecutor(
        Thread.ofPlatform().daemon(true).name("sharedworld-core-io-", 0).factory()
    );
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Volatile because unexpectedTermination() reads it without the lock; start replaces it, so a
     * future obtained before a restart never reflects the new process.
     */
    private volatile CompletableFuture<CoreTermination> unexpectedTermination = new CompletableFuture<>();
    private State state = State.STOPPED;
    private Process process;
    private SharedWorldCoreClient client;
    /**
     * Set by close and by failed-start cleanup so that the exit watcher does not report those
     * exits as unexpected.
     */
    private boolean intentionalStop;

    /** Creates a manager for the supplied configuration. */
    public CoreProcessManager(CoreProcessConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    /**
     * Starts Core and blocks until its readiness event and health check succeed.
     *
     * <p>Only one successful start can be active at a time. Use {@link #close()} before starting
     * again.
     */
    public synchronized SharedWorldCoreClient start() {
        if (state != State.STOPPED) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core is already starting or running");
        }
        // Only the first element of the command prefix is checked, and it must be an absolute path
        // to an existing regular file.
        validateExecutable(config.commandPrefix().getFirst());
        state = State.STARTING;
        intentionalStop = false;
        unexpectedTermination = new CompletableFuture<>();

        String token = newToken();
        Process started = null;
        try {
            var command = new ArrayList<>(config.commandPrefix());
            command.add("serve");
            command.add("--repository");
            command.add(config.repository().toString());
            command.add("--port");
            // The real address and port are not fixed here; they are taken from the readiness
            // line.
            command.add("0");

            var builder = new ProcessBuilder(command);
            builder.environment().putAll(config.environment());
            builder.environment().put("SHAREDWORLD_CORE_TOKEN", token);
            builder.environment().put("SHAREDWORLD_PARENT_PID", Long.toString(ProcessHandle.current().pid()));
            builder.environment().put("SHAREDWORLD_MONITOR_STDIN", "1");
            started = builder.start();
            process = started;
            var observedProcess = started;
            // The exit watcher starts before readiness, but observeExit waits for this
            // synchronized method to return. When start fails, cleanup has already cleared
            // process, so the watcher ignores the exit.
            CompletableFuture.runAsync(() -> awaitExit(observedProcess), ioExecutor);
            // Draining stderr keeps the child from blocking on a full pipe while startup waits on
            // stdout.
            consumeErrors(started);

            var readyFuture = CompletableFuture.supplyAsync(() -> readReady(observedProcess), ioExecutor);
            // The startup timeout bounds only the wait for the readiness line; the health check
            // below is bounded separately by the IPC timeout inside IpcClient.
            var ready = readyFuture.get(config.startupTimeout().toMillis(), TimeUnit.MILLISECONDS);
            // A missing protocol_version key leaves the field at 0, so it is rejected just like an
            // unknown version.
            if (ready.protocolVersion != 1) {
                throw new CoreException(CoreErrorCode.UNSUPPORTED_VERSION, "Shared World Core readiness protocol is incompatible");
            }
            var address = InetAddress.getByName(ready.address);
            var ipc = new IpcClient(new CoreEndpoint(address, ready.port), token, config.ipcTimeout());
            var candidate = new SharedWorldCoreClient(ipc);
            if (!"ok".equals(candidate.health().status())) {
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core health check failed");
            }
            if (!started.isAlive()) {
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core exited during startup health checking");
            }
            client = candidate;
            state = State.RUNNING;
            LOGGER.info("Shared World Core ready on loopback port {}", ready.port);
            return client;
        } catch (TimeoutException exception) {
            cleanupFailedStart(started);
            throw new CoreException(CoreErrorCode.TIMEOUT, "Shared World Core startup timed out", exception);
        } catch (ExecutionException exception) {
            cleanupFailedStart(started);
            var cause = exception.getCause();
            if (cause instanceof CoreException coreException) {
                throw coreException;
            }
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core failed before readiness", cause);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before cleanup, so the cleanup's own waitFor returns
            // false at once and the child is force-killed.
            Thread.currentThread().interrupt();
            cleanupFailedStart(started);
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core startup was interrupted", exception);
        } catch (IOException exception) {
            cleanupFailedStart(started);
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core could not be started", exception);
        } catch (CoreException exception) {
            cleanupFailedStart(started);
            throw exception;
        }
    }

    /** Returns whether Core is running and ready for IPC. */
    public synchronized boolean isRunning() {
        // The isAlive check also catches an exit that the watcher has not yet recorded, because it
        // is blocked waiting for the lock.
        return state == State.RUNNING && process != null && process.isAlive();
    }

    /** Returns a future completed only by unexpected process exit. */
    public CompletionStage<CoreTermination> unexpectedTermination() {
        return unexpectedTermination;
    }

    /**
     * Requests graceful shutdown and escalation if necessary.
     *
     * <p>The method is idempotent.
     */
    @Override
    public synchronized void close() {
        // When already stopped, including after the watcher has recorded an exit, this returns
        // without doing anything.
        if (state == State.STOPPED) {
            return;
        }
        intentionalStop = true;
        state = State.STOPPING;
        var stopping = process;
        try {
            if (client != null && stopping != null && stopping.isAlive()) {
                try {
                    client.shutdown();
                } catch (CoreException exception) {
                    LOGGER.warn("Graceful Core shutdown request failed: {}", exception.getMessage());
                }
            }
            // Escalates in three steps: a graceful IPC request, then destroy, then a forcible
            // kill. For example, with a 10 s shutdownTimeout the child has up to 10 s to exit
            // after the request and 5 s more after destroy.
            if (stopping != null && stopping.isAlive() && !waitFor(stopping, config.shutdownTimeout())) {
                stopping.destroy();
                if (!waitFor(stopping, config.shutdownTimeout().dividedBy(2))) {
                    stopping.destroyForcibly();
                }
            }
        } finally {
            // Runs even if escalation throws, so the manager always ends in STOPPED. The watcher
            // then finds process null and does nothing.
            process = null;
            client = null;
            state = State.STOPPED;
            LOGGER.info("Shared World Core stopped");
        }
    }

    private void observeExit(Process observed, int exitCode) {
        synchronized (this) {
            // The identity comparison drops exits from processes of earlier starts or failed
            // starts that are no longer current.
            if (observed != process) {
                return;
            }
            if (!intentionalStop) {
                unexpectedTermination.complete(new CoreTermination(observed.pid(), exitCode, Instant.now()));
                LOGGER.error("Shared World Core terminated unexpectedly with exit code {}", exitCode);
            }
            process = null;
            client = null;
            state = State.STOPPED;
        }
    }

    private void awaitExit(Process observed) {
        try {
            // Blocks this executor thread for the child's whole lifetime.
            var exitCode = observed.waitFor();
            observeExit(observed, exitCode);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads exactly one line. End of stream means the child closed stdout without reporting, so
     * its exit code is collected for the message. Gson parse failures are RuntimeExceptions and
     * are reported as malformed, while CoreExceptions pass through unchanged.
     */
    private ReadyEvent readReady(Process started) {
        try {
            var reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
            var line = reader.readLine();
            if (line == null) {
                var exitCode = started.waitFor();
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core exited before readiness (exit " + exitCode + ")");
            }
            var ready = GSON.fromJson(line, ReadyEvent.class);
            // The port must lie in 1 to 65535 and the event name must be exactly "ready"; a
            // missing address key leaves the field null and is rejected.
            if (ready == null || !"ready".equals(ready.event) || ready.port < 1 || ready.port > 65535 || ready.address == null) {
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core emitted an invalid readiness event");
            }
            return ready;
        } catch (IOException exception) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Could not read Shared World Core readiness", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Interrupted while waiting for Shared World Core readiness", exception);
        } catch (RuntimeException exception) {
            if (exception instanceof CoreException coreException) {
                throw coreException;
            }
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core readiness was malformed", exception);
        }
    }

    private void consumeErrors(Process started) {
        CompletableFuture.runAsync(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each stderr line goes either to a diagnostics event or to a debug log entry,
                    // never both.
                    if (FilamcDiagnostics.current().enabled()) {
                        FilamcDiagnostics.current().event(
                            "rust-sidecar",
                            "stderr",
                            null,
                            Map.of("line", line)
                        );
                    } else {
                        LOGGER.debug("Core: {}", line);
                    }
                }
            } catch (IOException ignored) {
            }
        }, ioExecutor);
    }

    /**
     * No graceful request is sent here, since no client is set yet. The child gets half the
     * shutdown timeout after destroy before being killed forcibly.
     */
    private void cleanupFailedStart(Process started) {
        intentionalStop = true;
        if (started != null && started.isAlive()) {
            started.destroy();
            if (!waitFor(started, config.shutdownTimeout().dividedBy(2))) {
                started.destroyForcibly();
            }
        }
        // Clears process only when it still refers to this attempt's process.
        if (process == started) {
            process = null;
        }
        client = null;
        state = State.STOPPED;
    }

    private static boolean waitFor(Process process, Duration timeout) {
        try {
            // Clamped to at least 1 ms, so a zero, negative or sub-millisecond timeout still waits
            // briefly. An interrupt yields false, which callers treat as "still running" and
            // escalate.
            return process.waitFor(Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void validateExecutable(String command) {
        final Path path;
        try {
            // Path.of can throw InvalidPathException for malformed strings, which is turned into a
            // CoreException here.
            path = Path.of(command);
        } catch (RuntimeException exception) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core command is invalid", exception);
        }
        if (!path.isAbsolute() || !Files.isRegularFile(path)) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core executable is missing");
        }
    }

    private String newToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        var bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Fields are filled by Gson reflection from the keys event, protocol_version, address and
     * port.
     */
    private static final class ReadyEvent {
        String event;
        int protocolVersion;
        String address;
        int port;
    }
}
