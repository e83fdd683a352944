/*
 * Checks that LocalSharedWorldBootstrap stops the coordinator process it launched when device
 * registration fails. A bash script serves as the coordinator executable. It records its own pid,
 * prints the ready JSON of one coordinator carrying the port of another, then sleeps, so the
 * identity Core expects differs from the one that answers. After start throws, the test reads the
 * pid and requires that process to be gone.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.minonia.StandIns;
import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.process.CoreProcessManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A failed local bootstrap stops the coordinator it started. */
class LocalSharedWorldBootstrapTest {
    @TempDir
    Path dir;

    @Test
    void failedRegistrationStopsTheCoordinator() throws Exception {
        try (StandIns standIns = new StandIns();
                CoreProcessManager process = StandIns.coreManager(dir.resolve("repository"))) {
            // A coordinator that announces one coordinator's identity while another one answers on its port.
            JsonObject claimed = standIns.coordinator(dir.resolve("claimed"));
            JsonObject answering = standIns.coordinator(dir.resolve("answering"));
            // The announced identity stays the claimed coordinator's, but the port now leads to
            // the answering one.
            claimed.add("port", answering.get("port"));
            Path pid = dir.resolve("coordinator.pid");
            // $$ is the shell's pid, and exec replaces the shell with sleep under that same pid,
            // so the pid file names the long-running process.
            Path executable = Files.writeString(dir.resolve("coordinator"),
                    "#!/bin/bash\necho $$ > '" + pid + "'\necho '" + claimed + "'\nexec sleep 60\n");
            // Needs a POSIX file system; the owner gets execute permission so the bootstrap can
            // launch the script.
            Files.setPosixFilePermissions(executable, PosixFilePermissions.fromString("rwx------"));

            SharedWorldCoreClient core = process.start();
            core.initializeRepository();
            // Collects every status the bootstrap reports, so the last one shows the stage where
            // it failed.
            List<SharedWorldBootstrapStatus> statuses = new ArrayList<>();
            LocalSharedWorldBootstrap bootstrap = new LocalSharedWorldBootstrap(core,
                    new FabricMinoNiaService(core, new MinecraftSaveLocator(dir), save -> false),
                    executable, dir.resolve("config"), statuses::add);

            CoreException failure = assertThrows(CoreException.class, () -> bootstrap.start("Tester"));
            assertEquals(CoreErrorCode.PEER_AUTHENTICATION_FAILED, failure.code());
            assertEquals(SharedWorldBootstrapStage.REGISTERING_DEVICE, statuses.getLast().stage());
            long coordinator = Long.parseLong(Files.readString(pid).strip());
            // Present only if the process still runs. It is destroyed before the assertion, so a
            // failure does not leave it behind.
            Optional<ProcessHandle> left = ProcessHandle.of(coordinator).filter(ProcessHandle::isAlive);
            left.ifPresent(ProcessHandle::destroy);
            assertTrue(left.isEmpty(), "the coordinator still runs");
        }
    }
}
