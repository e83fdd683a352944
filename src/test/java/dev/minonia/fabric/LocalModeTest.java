package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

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
import java.util.function.Function;
import java.util.function.Supplier;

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
        ClientLauncher client = start(game);
        assertTrue(await(client::run, "FilaMC connected").contains("FilaHomeScreen"));
        assertEquals(SharedWorldBootstrapStage.READY, MinoNiaMod.bootstrapStatus().stage());
        CoordinatorConnection local = MinoNiaMod.localRuntime().orElseThrow().connection();
        new Socket(local.address(), local.port()).close();
        assertEquals(1, MinoNiaMod.service().orElseThrow().listRegisteredDevices(local).size());
        client.stop();

        // Quit leaves the JVM, whose shutdown hooks stop Core and the coordinator: a client of its own.
        try (StandIns standIns = new StandIns()) {
            StandIns.Client other = standIns.client(second, Map.of(), "-Dminonia.controlPlane=local");
            await(other::run, "FilaMC connected");
            List<ProcessHandle> children = other.process().descendants().toList();
            assertEquals(2, children.size(), "Core and the coordinator");
            assertTrue(children.stream().anyMatch(child -> arguments(child).contains("serve")));
            assertTrue(children.stream().anyMatch(child -> arguments(child).contains("coordinator")));
            other.run("quit");
            assertTrue(other.process().waitFor(20, TimeUnit.SECONDS));
            for (ProcessHandle child : children) {
                child.onExit().get(20, TimeUnit.SECONDS);
            }
        }
    }

    /** Sets the mod's switches as -D options would (Core stand-in, coordinator mode), then starts the client here. */
    static ClientLauncher start(Path game, String... properties) {
        System.setProperty("minonia.core.executable", StandIns.CORE.toString());
        System.setProperty("minonia.controlPlane", "local");
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        return ClientLauncher.start(game);
    }

    /** Runs `screen` on a client until its output contains the text (20 s at most); returns that output. */
    static String await(Function<String, String> client, String text) {
        return until(() -> client.apply("screen"), text);
    }

    /** Polls the probe until its value contains the text (20 s at most); returns that value. */
    static String until(Supplier<String> probe, String text) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            String seen = probe.get();
            if (seen.contains(text)) {
                return seen;
            }
            if (System.nanoTime() > deadline) {
                fail("Never saw \"" + text + "\"; last: " + seen);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException interrupted) {
                throw new IllegalStateException(interrupted);
            }
        }
    }

    /** The Shared Worlds page's whole notice line (the page draws it clipped to its column). */
    static String notice(ClientLauncher client) {
        try {
            Field notice = FilaMinoNiaScreen.class.getDeclaredField("notice");
            notice.setAccessible(true);
            return client.minecraft().screen instanceof FilaMinoNiaScreen page ? (String) notice.get(page) : "";
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** A closed singleplayer save with a level.dat, as Minecraft leaves it. */
    static void save(Path game, String name) throws IOException {
        Path save = Files.createDirectories(game.resolve("saves").resolve(name));
        Files.writeString(save.resolve("level.dat"), "level " + name);
        Files.writeString(Files.createDirectories(save.resolve("region")).resolve("r.0.0.mca"), "chunks of " + name);
    }

    private static String arguments(ProcessHandle process) {
        return String.join(" ", process.info().arguments().orElse(new String[0]));
    }
}
