package dev.minonia.fabric;

import static dev.minonia.StandIns.await;
import static dev.minonia.StandIns.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.minonia.StandIns;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.InvitationGrant;
import dev.minonia.core.model.WorldAvailabilityState;
import dev.minonia.core.process.CoreProcessManager;
import dev.minonia.fabric.ui.FilaMinoNiaScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;
import standin.host.ClientLauncher;

/**
 * Issue 4 as a user runs it, in mode 2 (a coordinator started by hand): client A (in this JVM)
 * hosts a shared world, client B (a second process) joins it, A saves and quits, B syncs the new
 * snapshot from A and can then host the world itself.
 */
class HostJoinSyncTest {
    @TempDir
    static Path dir;

    @Test
    void hostJoinAndSync() throws Exception {
        try (StandIns stand = new StandIns()) {
            List<String> options = modeTwo(stand, dir.resolve("coordinator"));
            Path gameA = dir.resolve("a");
            Path gameB = dir.resolve("b");
            ClientLauncher a = ClientLauncher.start(gameA);
            String worldId = shareWithB(gameA, gameB);
            StandIns.Client b = stand.client(gameB, Map.of(), options.toArray(String[]::new));

            // Host: A opens the managed working copy, publishes it and activates the session.
            a.run("click Shared Worlds");
            await(a::run, "Ready to host");
            a.run("click Host & play");
            String hosting = await(a::run, "published on LAN port");
            assertTrue(hosting.contains("screen none (in game)"), hosting);
            a.minecraft().execute(() -> a.minecraft().setScreen(new FilaMinoNiaScreen(null)));
            await(a::run, "Hosted on this device");
            SharedWorldProductService service = MinoNiaMod.productService().orElseThrow();
            String first = service.getWorldStatus(worldId).canonicalSnapshotId();

            // Join: B's connection goes through its join proxy to A's published port.
            b.run("click Shared Worlds");
            await(b::run, "Hosted · joinable");
            b.run("click Join");
            await(b::run, "server said: standin-lan Meadow");

            // A saves and quits: the session is finalised with a new canonical snapshot.
            a.run("esc");
            a.run("pause");
            a.run("click Save and Quit");
            until(() -> service.getWorldStatus(worldId).state() == WorldAvailabilityState.READY_TO_HOST
                    && !first.equals(service.getWorldStatus(worldId).canonicalSnapshotId()));

            // Sync: B sees the update, copies it from A's peer listener and can then host.
            await(b::run, "Connection lost");
            b.run("click Back to server list");
            b.run("click Refresh status");
            await(b::run, "Update available");
            b.run("click Sync");
            // The notice column is 112 px wide, so the notice is drawn clipped.
            await(b::run, "Synchronization c…");
            assertTrue(await(b::run, "Meadow. Ready to host").contains("Synchronization c…"));
            b.run("click Host & play");
            assertTrue(await(b::run, "published on LAN port").contains("Meadow"));
            b.run("quit");
            a.stop();
        }
    }

    /** Starts a coordinator as a user does and sets mode 2 for this JVM; returns the -D options. */
    static List<String> modeTwo(StandIns stand, Path state) {
        JsonObject ready = stand.coordinator(state);
        JsonObject identity = ready.getAsJsonObject("identity");
        List<String> options = List.of("-Dminonia.controlPlane=local",
                "-Dminonia.coordinator.address=127.0.0.1",
                "-Dminonia.coordinator.port=" + ready.get("port").getAsInt(),
                "-Dminonia.coordinator.deviceId=" + identity.get("device_id").getAsString(),
                "-Dminonia.coordinator.publicKey=" + identity.get("public_key").getAsString(),
                "-Dminonia.core.executable=" + StandIns.CORE);
        options.forEach(option -> System.setProperty(option.substring(2, option.indexOf('=')),
                option.substring(option.indexOf('=') + 1)));
        return options;
    }

    /**
     * With client A running in this JVM (mode 2): a save "Meadow" in A's game folder becomes a shared
     * world through A's product service; A invites B's account, and B accepts through its own
     * FabricMinoNiaService (B's Core started here on B's repository, as B's client does).
     */
    static String shareWithB(Path gameA, Path gameB) throws Exception {
        SharedWorldDeploymentConfig config = SharedWorldDeploymentConfig.from(System.getProperties()).orElseThrow();
        CoordinatorConnection coordinator = config.coordinator();
        Path save = gameA.resolve("saves/meadow");
        Files.createDirectories(save);
        WorldData.create("Meadow", GameType.SURVIVAL, 42, false).write(save);
        SharedWorldProductService productA = MinoNiaMod.productService().orElseThrow();
        String worldId = productA.convertSingleplayer("meadow", "Meadow",
                new GameEnvironment("26.2", "0.19.5", null)).worldId();
        try (CoreProcessManager coreB = StandIns.coreManager(gameB.resolve("config/minonia/repository"))) {
            SharedWorldCoreClient core = coreB.start();
            core.initializeRepository();
            core.pinCoordinator(new DeviceIdentity(1, coordinator.expectedDeviceId(), config.coordinatorPublicKey(),
                    Instant.now().toString()));
            core.initializeAccount("Player B");
            String accountB = core.registerAccount(coordinator).identity().userId();
            InvitationGrant grant = productA.inviteMember(worldId, accountB, Duration.ofHours(1));
            new FabricMinoNiaService(core, new MinecraftSaveLocator(gameB), path -> false)
                    .acceptInvitation(worldId, grant.invitation().invitationId(), grant.secret(), coordinator);
        }
        return worldId;
    }

    /**
     * The README's setup step: java -cp … -D(mode 2 options) dev.minonia.fabric.HostJoinSyncTest GAME_A GAME_B
     * starts client A here, shares "Meadow" with B's account, and quits.
     */
    public static void main(String[] args) throws Exception {
        ClientLauncher a = ClientLauncher.start(Path.of(args[0]));
        System.out.println("Shared world Meadow " + shareWithB(Path.of(args[0]), Path.of(args[1])) + " with " + args[1]);
        a.stop();
        System.exit(0);
    }
}
