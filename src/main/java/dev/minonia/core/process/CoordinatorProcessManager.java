/*
 * Runs the Core executable as a local coordinator child process, waits for the single JSON
 * readiness line on its standard output, and stops it again. start launches the child with port 0
 * and the state folder, hands its stderr to a thread that logs it, and reads the first stdout line
 * on another thread under the startup timeout. The parsed event becomes a RuntimeInfo. The process
 * field is the shared state: start refuses while it is set and close clears it, both under this
 * object's monitor. Every startup failure path calls close, so the manager can be started again.
 */
package dev.minonia.core.process;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.DeviceIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts and stops the managed local coordinator, the Core executable in coordinator mode. */
public final class CoordinatorProcessManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("minonia-coordinator-process");
    /**
     * Maps snake-case JSON keys such as protocol_version onto camel-case fields such as
     * protocolVersion in ReadyEvent.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    private final Path executable;
    private final Path stateDir;
    private final Duration startupTimeout;
    private final Duration shutdownTimeout;
    private final Map<String, String> environment;
    /**
     * Creates one new daemon platform thread per task, named sharedworld-coordinator-io-0, -1 and
     * so on, so a blocking stream read never holds the JVM open.
     */
    private final ExecutorService ioExecutor = Executors.newThreadPerTaskExecutor(
        Thread.ofPlatform().daemon(true).name("sharedworld-coordinator-io-", 0).factory()
    );
    /**
     * Non-null from a successful builder.start until close; guarded by this object's monitor.
     */
    private Process process;

    public CoordinatorProcessManager(Path executable, Path stateDir, Duration startupTimeout,
            Duration shutdownTimeout, Map<String, String> environment) {
        this.executable = Objects.requireNonNull(executable, "executable");
        this.stateDir = Objects.requireNonNull(stateDir, "stateDir");
        this.startupTimeout = Objects.requireNonNull(startupTimeout, "startupTimeout");
        this.shutdownTimeout = Objects.requireNonNull(shutdownTimeout, "shutdownTimeout");
        // A copy, so later changes to the caller's map do not alter what start passes; Map.copyOf
        // rejects null keys or values.
        this.environment = Map.copyOf(environment);
    }

    /** Starts the coordinator on a free loopback port and blocks until its readiness line. */
    public synchronized RuntimeInfo start() {
        if (process != null) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator is already running");
        }
        // Accepts only an absolute path to an existing regular file; a relative path fails here
        // even if it exists.
        if (!executable.isAbsolute() || !Files.isRegularFile(executable)) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core executable is missing");
        }
        Process started = null;
        try {
            Files.createDirectories(stateDir);
            var builder = new ProcessBuilder(List.of(executable.toString(), "coordinator",
                    "--state", stateDir.toString(), "--port", "0"));
            builder.environment().putAll(environment);
            // Put after the caller's variables, so it overrides any entry of the same name in
            // environment.
            builder.environment().put("SHAREDWORLD_MONITOR_STDIN", "1");
            started = builder.start();
            // Recorded before waiting for readiness, so that close in the failure branches can
            // stop a child that started but never became ready.
            process = started;
            // An effectively final copy for the lambdas below, since started is assigned twice.
            var observed = started;
            // Stderr is drained for the life of the process, so the child does not block on a full
            // error pipe.
            CompletableFuture.runAsync(() -> drainErrors(observed), ioExecutor);
            var ready = CompletableFuture.supplyAsync(() -> readReady(observed), ioExecutor)
                    .get(startupTimeout.toMillis(), TimeUnit.MILLISECONDS);
            LOGGER.info("Local coordinator {} ready on loopback port {}", ready.identity.deviceId(), ready.port);
            return new RuntimeInfo(ready.identity,
                    new CoordinatorConnection(ready.address, ready.port, ready.identity.deviceId()));
        } catch (TimeoutException exception) {
            close();
            throw new CoreException(CoreErrorCode.TIMEOUT, "Local coordinator startup timed out", exception);
        } catch (ExecutionException exception) {
            close();
            // Failures raised inside readReady are already CoreExceptions with a specific message,
            // so they are rethrown unchanged.
            if (exception.getCause() instanceof CoreException coreException) {
                throw coreException;
            }
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator failed before readiness", exception.getCause());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller before stopping the child.
            Thread.currentThread().interrupt();
            close();
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator startup was interrupted", exception);
        } catch (IOException exception) {
            close();
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator could not be started", exception);
        }
    }

    /** Stops the coordinator: destroy, wait shutdownTimeout, then force. Idempotent. */
    @Override
    public synchronized void close() {
        // Clearing the field first makes a repeated close a no-op and lets start run again, even
        // when the stop below has to be forced.
        Process stopping = process;
        process = null;
        // A child that has already exited needs no signal; the field is still cleared.
        if (stopping == null || !stopping.isAlive()) {
            return;
        }
        // Asks the child to terminate normally; destroyForcibly is used only if it outlives the
        // timeout or the wait is interrupted.
        stopping.destroy();
        try {
            // Math.max gives the child at least 1 ms, so a zero or sub-millisecond shutdownTimeout
            // does not force it at once.
            if (!stopping.waitFor(Math.max(1, shutdownTimeout.toMillis()), TimeUnit.MILLISECONDS)) {
                stopping.destroyForcibly();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            stopping.destroyForcibly();
        }
        LOGGER.info("Local coordinator stopped");
    }

    /**
     * Reads exactly one line. End of stream means the child exited, so its exit code is awaited
     * and put in the message. The line must be a ready event with protocol version 1, an address,
     * a port in 1..65535 and an identity with a device id; port 0 or protocol_version 2, for
     * example, is rejected.
     */
    private static ReadyEvent readReady(Process started) {
        try {
            var line = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) {
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator exited before readiness (exit " + started.waitFor() + ")");
            }
            var ready = GSON.fromJson(line, ReadyEvent.class);
            if (ready == null || !"ready".equals(ready.event) || ready.protocolVersion != 1 || ready.address == null
                    || ready.port < 1 || ready.port > 65535 || ready.identity == null || ready.identity.deviceId() == null) {
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator emitted an invalid readiness event");
            }
            return ready;
        } catch (IOException exception) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Could not read local coordinator readiness", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Interrupted while waiting for local coordinator readiness", exception);
        } catch (CoreException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Local coordinator readiness was malformed", exception);
        }
    }

    /**
     * Logs each stderr line at debug level until end of stream; a read error simply ends the
     * drain.
     */
    private static void drainErrors(Process started) {
        try (var reader = new BufferedReader(new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LOGGER.debug("Coordinator: {}", line);
            }
        } catch (IOException ignored) {
        }
    }

    /** The coordinator's own identity and the connection that expects it. */
    public record RuntimeInfo(DeviceIdentity identity, CoordinatorConnection connection) {}

    /** Populated by Gson through reflection; field names match the snake-case JSON keys. */
    private static final class ReadyEvent {
        String event;
        /**
         * Gson leaves an absent key at the Java default, so a missing protocol_version or port
         * reads as 0 and fails the checks in readReady.
         */
        int protocolVersion;
        String address;
        int port;
        DeviceIdentity identity;
    }
}
