/*
 * Exercises member management across two accounts on one hand-started coordinator. Account A is
 * the client in this JVM; account B is a second Core launched through CoreProcessManager and used
 * through its own FabricMinoNiaService. Each owns a world converted from a save written by
 * LocalModeTest.save, and A joins B's world by invitation. The client is then driven through the
 * Shared Worlds page to invite, check the member count, remove B, and be refused when inviting on
 * a world A does not own. Each result is read from the page's notice through LocalModeTest.notice.
 */
package dev.minonia.fabric;

import static dev.minonia.StandIns.await;
import static dev.minonia.StandIns.until;
import static dev.minonia.fabric.LocalModeTest.notice;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import dev.minonia.StandIns;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.InvitationGrant;
import dev.minonia.core.process.CoreProcessManager;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/**
 * Job 10 in mode 2: account A is this client, account B a second Core on the same hand-started
 * coordinator, driven through the mod's CoreProcessManager and FabricMinoNiaService.
 */
class MembersTest {
    @TempDir
    static Path dir;

    @Test
    void inviteAcceptRemoveAndRefusals() throws Exception {
        try (StandIns standIns = new StandIns();
                CoreProcessManager bProcess = StandIns.coreManager(dir.resolve("b/repository"))) {
            JsonObject ready = standIns.coordinator(dir.resolve("coordinator"));
            JsonObject identity = ready.getAsJsonObject("identity");
            // Address, port and the device id the coordinator must present.
            CoordinatorConnection coordinator = new CoordinatorConnection("127.0.0.1", ready.get("port").getAsInt(),
                    identity.get("device_id").getAsString());
            Path game = dir.resolve("a");
            // Local control plane with the coordinator configured by hand, passed as property name
            // and value pairs.
            ClientLauncher client = StandIns.startClient(game, "minonia.controlPlane", "local",
                    "minonia.coordinator.address", coordinator.address(),
                    "minonia.coordinator.port", Integer.toString(coordinator.port()),
                    "minonia.coordinator.deviceId", coordinator.expectedDeviceId(),
                    "minonia.coordinator.publicKey", identity.get("public_key").getAsString());
            await(client::run, "FilaMC connected");
            FabricMinoNiaService a = MinoNiaMod.service().orElseThrow();
            String aId = a.accountIdentity().userId();

            // B's Core must have its repository and account set up and registered with the
            // coordinator before the service can answer accountIdentity.
            SharedWorldCoreClient bCore = bProcess.start();
            bCore.initializeRepository();
            bCore.initializeAccount("Bee");
            bCore.registerAccount(coordinator);
            FabricMinoNiaService b = new FabricMinoNiaService(bCore, new MinecraftSaveLocator(dir.resolve("b")), save -> false);
            String bId = b.accountIdentity().userId();

            // A's world, converted from a save; B's world, of which A becomes a member.
            LocalModeTest.save(game, "home");
            String world = MinoNiaMod.productService().orElseThrow()
                    .convertSingleplayer("home", "Homestead", GameEnvironment.unspecified()).worldId();
            LocalModeTest.save(dir.resolve("b"), "tower");
            String bWorld = b.convertSingleplayerShared("tower", "Tower", bId, GameEnvironment.unspecified(), coordinator).worldId();
            InvitationGrant toA = b.inviteUser(bWorld, aId, Duration.ofHours(1), coordinator);
            // Making A a member of B's world puts that world on A's Shared Worlds page for the
            // refusal check at the end.
            a.acceptInvitation(bWorld, toA.invitation().invitationId(), toA.secret(), coordinator);

            client.run("click Shared Worlds");
            await(client::run, "Homestead. Ready to host");
            client.run("click Homestead");
            client.run("click Manage members");
            client.run("click Invite");
            // Invite with an empty account field only sets a notice and creates no invitation.
            assertEquals("Enter a member account ID", notice(client));
            client.run("click Member account ID");
            client.run("type " + bId);
            client.run("click Invite");
            // The page's invitation reports a 24-hour expiry, unlike the one-hour grants made
            // through the services.
            until(() -> notice(client), notice -> notice.contains("Invite created. It expires in 24 hours."));

            // B accepts an invitation (the page does not show an invitation's secret, so this one is made through the service).
            InvitationGrant toB = MinoNiaMod.productService().orElseThrow().inviteMember(world, bId, Duration.ofHours(1));
            // Two members: the owner A and the newly accepted B.
            assertEquals(2, b.acceptInvitation(world, toB.invitation().invitationId(), toB.secret(), coordinator).members().size());
            client.run("click Back to actions");
            client.run("click Refresh status");
            // The status line shows the first eight characters of the owner's id and the member
            // count.
            await(client::run, aId.substring(0, 8) + " · 2 members");

            // Remove member: the count falls back to one.
            client.run("click Homestead");
            client.run("click Manage members");
            client.run("click Member account ID");
            client.run("type " + bId);
            client.run("click Remove member");
            until(() -> notice(client), notice -> notice.contains("Member removed. Access keys are rotating."));
            // Checked through A's service as well, so the removal is confirmed at the coordinator
            // and not only in the notice.
            assertEquals(1, a.listMembers(world, coordinator).members().size());

            // A, a member but not the owner of B's world, is refused with the mapped message.
            client.run("click Back to actions");
            // B's world is labelled on A's page by the first eight characters of its id.
            client.run("click Shared world " + bWorld.substring(0, 8));
            client.run("click Manage members");
            client.run("click Member account ID");
            client.run("type " + bId);
            client.run("click Invite");
            // The owner-only refusal reaches the page as this mapped message, and A's membership
            // does not grant invite rights.
            until(() -> notice(client), notice -> notice.contains("This account or device is no longer authorized for the world."));
            client.stop();
        }
    }
}
