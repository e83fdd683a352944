package dev.minonia.core.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.core.SharedWorldCoreClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CoreProcessManager against the Core stand-in: start, a crash, and a graceful close. */
class CoreLifecycleTest {
    @TempDir
    Path dir;

    @Test
    void startCrashRestartAndGracefulClose() throws Exception {
        // The stand-in, run through a wrapper that records its exit code.
        Path exit = dir.resolve("exit-code");
        Path core = Files.writeString(dir.resolve("core"), "#!/bin/bash\n\"" + StandIns.CORE + "\" \"$@\"\ncode=$?\necho $code > \"" + exit + "\"\nexit $code\n");
        Files.setPosixFilePermissions(core, PosixFilePermissions.fromString("rwx------"));
        Duration timeout = Duration.ofSeconds(10);
        CoreProcessManager manager = new CoreProcessManager(
                new CoreProcessConfig(List.of(core.toString()), dir.resolve("repository"), timeout, timeout, timeout, Map.of()));
        try (manager) {
            SharedWorldCoreClient client = manager.start();
            assertTrue(manager.isRunning());
            assertEquals("ok", client.health().status());

            // A crash: the Core program itself is killed.
            ProcessHandle running = core();
            var crash = manager.unexpectedTermination().toCompletableFuture();
            running.destroyForcibly();
            CoreTermination termination = crash.get(20, TimeUnit.SECONDS);
            assertEquals(137, termination.exitCode());
            assertFalse(manager.isRunning());

            // Started again on the same repository, then closed: Core shuts down by itself with exit code 0.
            Files.deleteIfExists(exit);
            assertEquals("ok", manager.start().health().status());
            var later = manager.unexpectedTermination().toCompletableFuture();
            ProcessHandle restarted = core();
            manager.close();
            assertFalse(restarted.isAlive());
            assertEquals("0", Files.readString(exit).strip());
            assertFalse(manager.isRunning());
            assertFalse(later.isDone());
        }
    }

    /** The Core stand-in's own process (the Java program below the wrapper). */
    private static ProcessHandle core() {
        return ProcessHandle.current().descendants()
                .filter(process -> process.info().arguments().map(List::of).orElse(List.of()).contains("standin.core.CoreMain"))
                .findFirst().orElseThrow();
    }
}
