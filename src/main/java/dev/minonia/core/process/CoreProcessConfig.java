package dev.minonia.core.process;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How CoreProcessManager starts one Core: the command prefix (the executable first), the
 * repository folder, the startup, IPC and shutdown timeouts, and extra environment variables.
 */
public record CoreProcessConfig(
        List<String> commandPrefix,
        Path repository,
        Duration startupTimeout,
        Duration ipcTimeout,
        Duration shutdownTimeout,
        Map<String, String> environment) {
    public CoreProcessConfig {
        commandPrefix = List.copyOf(commandPrefix);
        if (commandPrefix.isEmpty()) {
            throw new IllegalArgumentException("commandPrefix must name the Core executable");
        }
        Objects.requireNonNull(repository, "repository");
        Objects.requireNonNull(startupTimeout, "startupTimeout");
        Objects.requireNonNull(ipcTimeout, "ipcTimeout");
        Objects.requireNonNull(shutdownTimeout, "shutdownTimeout");
        environment = Map.copyOf(environment);
    }
}
