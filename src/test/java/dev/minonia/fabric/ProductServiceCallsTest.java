/*
 * Takes one shared world through its whole lifecycle by calling SharedWorldProductService against
 * a running client. It writes a save, converts it, queries its status, hosts it through playWorld,
 * stops it, then turns background synchronization on and off. Each step is checked against the
 * service's own status calls and the screen text that client.run returns. The steps must run in
 * this order, since each one relies on the session state the previous one left. StandIns is closed
 * inside the block so the last step runs with the client up and the coordinator down.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.AutomaticPlayAction;
import dev.minonia.core.model.BackgroundReplicaServiceInfo;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.PlayWorldResult;
import dev.minonia.core.model.StopHostingResult;
import dev.minonia.core.model.WorldAvailabilityState;
import dev.minonia.core.model.WorldRecoveryStatus;
import dev.minonia.fabric.ui.FilaMinoNiaScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;
import standin.host.ClientLauncher;

/**
 * The product service's public calls in mode 2, each with its real result from the Core and the
 * coordinator stand-ins, on one client in this JVM; then playing a world whose coordination is gone
 * shows the mapped message.
 */
class ProductServiceCallsTest {
    /**
     * Static, so one temporary directory holds the coordinator, game and save trees for the whole
     * class.
     */
    @TempDir
    static Path dir;

    @Test
    void publicCallsRunWithRealResults() throws Exception {
        try (StandIns stand = new StandIns()) {
            // The coordinator is set up before the client starts, and the test relies on
            // MinoNiaMod.productService being present afterwards; orElseThrow fails the test
            // otherwise.
            HostJoinSyncTest.modeTwo(stand, dir.resolve("coordinator"));
            ClientLauncher client = ClientLauncher.start(dir.resolve("game"));
            SharedWorldProductService service = MinoNiaMod.productService().orElseThrow();
            // The world is written into the client's own saves directory and then converted from
            // that path.
            Path generated = Files.createDirectories(dir.resolve("game/saves/orchard"));
            WorldData.create("Orchard", GameType.SURVIVAL, 7, false).write(generated);
            String worldId = service.createSharedWorld(generated, "Orchard",
                    new GameEnvironment("26.2", "0.19.5", null)).worldId();

            // A freshly created world needs no synchronization: it may host at once, and its local
            // snapshot is already the canonical one.
            WorldRecoveryStatus ready = service.getWorldStatus(worldId);
            assertEquals(WorldAvailabilityState.READY_TO_HOST, ready.state());
            assertTrue(ready.mayHost());
            assertEquals(ready.canonicalSnapshotId(), ready.localSnapshotId());
            // getRecoveryStatus must agree with getWorldStatus on the state.
            assertEquals(ready.state(), service.getRecoveryStatus(worldId).state());
            assertNull(service.getConnectivityStatus(worldId), "no transport used yet");
            assertNull(service.getSyncProgress(worldId), "no synchronization yet");
            assertNull(service.activeSession(worldId).activeSession());
            // A random UUID names no world, so both calls report unavailability as a value instead
            // of throwing.
            String unknown = UUID.randomUUID().toString();
            assertEquals(WorldAvailabilityState.WORLD_UNAVAILABLE, service.getWorldStatus(unknown).state());
            assertEquals(AutomaticPlayAction.UNAVAILABLE, service.playWorld(unknown).action());

            // Host through the service: the working copy opens, is published and the session activated.
            PlayWorldResult played = service.playWorld(worldId);
            assertEquals(AutomaticPlayAction.HOST_STARTING, played.action());
            assertEquals("active", played.hostingSession().session().state());
            // The LAN-publish text on the rendered screen shows that Minecraft really opened and
            // published the working copy.
            assertTrue(client.run("screen").contains("published on LAN port"));
            assertEquals("active", service.localHostingStatus(worldId).session().state());
            // The active session's host is this client's own device, read from the mod's main
            // service.
            String device = MinoNiaMod.service().orElseThrow().deviceIdentity().deviceId();
            assertEquals(device, service.activeSession(worldId).activeSession().hostDeviceId());
            assertEquals(WorldAvailabilityState.HOST_ACTIVE, service.getWorldStatus(worldId).state());

            // Stop: Minecraft saves and closes the world; its snapshot becomes the canonical one.
            StopHostingResult stopped = service.stopHosting(worldId);
            // After the stop, the session is stopped and the LAN-publish text is gone from the
            // screen.
            assertEquals("stopped", stopped.status().session().state());
            assertFalse(client.run("screen").contains("published on LAN port"));
            WorldRecoveryStatus after = service.getWorldStatus(worldId);
            // The snapshot taken on stop becomes canonical, so the world returns to READY_TO_HOST
            // without any synchronization.
            assertEquals(stopped.snapshotId(), after.canonicalSnapshotId());
            assertEquals(WorldAvailabilityState.READY_TO_HOST, after.state());
            // localHostingStatus still reports the last session as stopped rather than returning
            // nothing.
            assertEquals("stopped", service.localHostingStatus(worldId).session().state());
            // A second stop finds no session and fails with SESSION_NOT_FOUND.
            assertEquals(CoreErrorCode.SESSION_NOT_FOUND,
                    assertThrows(CoreException.class, () -> service.stopHosting(worldId)).code());

            BackgroundReplicaServiceInfo replica = service.enableBackgroundSynchronization(worldId);
            assertEquals(worldId, replica.worldId());
            // Background synchronization on the stopped world returns a listener on a bound port
            // and a positive heartbeat interval.
            assertTrue(replica.listener().port() > 0 && replica.heartbeatIntervalMillis() > 0);
            service.disableBackgroundSynchronization(worldId);

            // With the coordinator gone, Host & play shows the mapped message (the notice is clipped).
            client.minecraft().execute(() -> client.minecraft().setScreen(new FilaMinoNiaScreen(null)));
            // Waiting for the card text makes sure the screen has listed the world before the
            // coordinator goes away.
            StandIns.await(client::run, "Orchard. Ready to host");
            // Closing StandIns here, inside the try, takes the coordinator down while the client
            // keeps running.
            stand.close();
            client.run("click Host & play");
            // The expected text is the start of the COORDINATOR_UNAVAILABLE sentence from
            // SharedWorldProductService.userMessage.
            String screen = StandIns.await(client::run, "Shared Worlds coo…");
            // The raw exception must not reach the player; only the mapped sentence may be shown.
            assertFalse(screen.contains("Exception"), screen);
            client.stop();
        }
    }
}
