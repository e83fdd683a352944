/*
 * Checks automatic local mode, where the client launches Core and a coordinator itself. The first
 * client runs in this JVM to confirm that bootstrap reaches READY, that the local coordinator
 * accepts a TCP connection and that it lists one device. A second client then runs as its own
 * process, so that quitting can be shown to end both child processes. notice and save are helpers
 * shared with the coordinator-mode tests.
 */
package dev.minonia.fabric;

import static dev.minonia.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.core.model.CoordinatorConnection;

import dev.minonia.fabric.ui.FilaMinoNiaScreen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/** Mode 3 (automatic local mode) against the Core stand-in; also the helpers of the coordinator-mode tests. */
class LocalModeTest {
    @TempDir
    static Path game;
    @TempDir
    static Path second;

    @Test
    void startsCoreAndCoordinatorAndQuitStopsBoth() throws Exception {
        ClientLauncher client = StandIns.startClient(game, "minonia.controlPlane", "local");
        assertTrue(await(client::run, "FilaMC connected").contains("FilaHomeScreen"));
        assertEquals(SharedWorldBootstrapStage.READY, MinoNiaMod.bootstrapStatus().stage());
        CoordinatorConnection local = MinoNiaMod.localRuntime().orElseThrow().connection();
        // Opening and closing a socket proves the coordinator listens at the reported address and
        // port.
        new Socket(local.address(), local.port()).close();
        assertEquals(1, MinoNiaMod.service().orElseThrow().listRegisteredDevices(local).size());
        client.stop();

        // Quit leaves the JVM, whose shutdown hooks stop Core and the coordinator: a client of its own.
        try (StandIns standIns = new StandIns()) {
            StandIns.Client other = standIns.client(second, Map.of(), "-Dminonia.controlPlane=local");
            await(other::run, "FilaMC connected");
            // The descendants are captured while the client runs, so their handles can still be
            // awaited after the parent exits.
            List<ProcessHandle> children = other.process().descendants().toList();
            assertEquals(2, children.size(), "Core and the coordinator");
            // Core and the coordinator are told apart by the "serve" and "coordinator" words in
            // their command lines.
            assertTrue(children.stream().anyMatch(child -> arguments(child).contains("serve")));
            assertTrue(children.stream().anyMatch(child -> arguments(child).contains("coordinator")));
            other.run("quit");
            assertTrue(other.process().waitFor(20, TimeUnit.SECONDS));
            for (ProcessHandle child : children) {
                // get throws TimeoutException if any child outlives the 20-second wait.
                child.onExit().get(20, TimeUnit.SECONDS);
            }
        }
    }

    /** The Shared Worlds page's whole notice line (the page draws it clipped to its column). */
    static String notice(ClientLauncher client) {
        try {
            Field notice = FilaMinoNiaScreen.class.getDeclaredField("notice");
            notice.setAccessible(true);
            // Returns an empty string when the current screen is not the Shared Worlds page.
            return client.minecraft().screen instanceof FilaMinoNiaScreen page ? (String) notice.get(page) : "";
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** A closed singleplayer save with a level.dat, as Minecraft leaves it. */
    static void save(Path game, String name) throws IOException {
        Path save = Files.createDirectories(game.resolve("saves").resolve(name));
        // The files hold plain text; only the level.dat and region file layout of a save is
        // reproduced.
        Files.writeString(save.resolve("level.dat"), "level " + name);
        Files.writeString(Files.createDirectories(save.resolve("region")).resolve("r.0.0.mca"), "chunks of " + name);
    }

    private static String arguments(ProcessHandle process) {
        // Gives an empty string when the system does not report a process's arguments, so such a
        // child matches neither check.
        return String.join(" ", process.info().arguments().orElse(new String[0]));
    }
}
