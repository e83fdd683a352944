package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;
import standin.host.ClientLauncher;

/** IntegratedMinecraftSessionAdapter's readiness, detach and port rules, and a shutdown deferred while a world opens. */
class IntegratedMinecraftSessionAdapterTest {
    @Test
    void aShutdownRequestedBeforeTheWorldOpensClosesItOnceOpen(@TempDir Path game) throws Exception {
        ClientLauncher client = ClientLauncher.start(game);
        Path save = Files.createDirectories(game.resolve("saves/early"));
        long created = WorldData.create("Early", GameType.SURVIVAL, 1, false).write(save).lastPlayed();
        // The world opens on a later client tick; the shutdown is asked for before that.
        var session = new IntegratedMinecraftSessionAdapter(client.minecraft()).start(save);
        session.requestGracefulShutdown();
        session.awaitSafelyClosed(Duration.ofSeconds(10));
        assertNull(client.minecraft().getSingleplayerServer());
        assertNotEquals(created, WorldData.read(save).lastPlayed(), "the world opened, then was saved and closed");
        client.stop();
    }

    @Test
    void readinessDetachAndPortRules() throws Exception {
        // Ready to publish only when all six hold: each one missing alone keeps the world unpublished.
        assertTrue(IntegratedMinecraftSessionAdapter.isWorldReadyForHosting(true, true, true, true, true, true));
        for (int missing = 0; missing < 6; missing++) {
            boolean[] c = {true, true, true, true, true, true};
            c[missing] = false;
            assertFalse(IntegratedMinecraftSessionAdapter.isWorldReadyForHosting(c[0], c[1], c[2], c[3], c[4], c[5]),
                    "ready without condition " + missing);
        }
        // Safely detached only once the server stopped, is no longer current and the level is gone.
        assertTrue(IntegratedMinecraftSessionAdapter.isWorldSafelyDetached(true, true, true));
        assertFalse(IntegratedMinecraftSessionAdapter.isWorldSafelyDetached(false, true, true));
        assertFalse(IntegratedMinecraftSessionAdapter.isWorldSafelyDetached(true, false, true));
        assertFalse(IntegratedMinecraftSessionAdapter.isWorldSafelyDetached(true, true, false));
        // The gameplay port is a valid port that is free to listen on.
        int port = IntegratedMinecraftSessionAdapter.selectGameplayPort();
        assertTrue(port > 0 && port <= 65535, "port " + port);
        try (ServerSocket listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(port, listener.getLocalPort());
        }
    }
}
