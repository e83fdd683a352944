/*
 * Runs the client twice on one game folder against a coordinator started through StandIns. Its
 * address, port, device id and public key are passed as system properties. The first launch runs
 * as a separate process given -D options and is quit once connected. The second runs in this JVM
 * through StandIns.startClient, so MinoNiaMod's status and services can be read directly and the
 * coordinator's device list checked.
 */
package dev.minonia.fabric;

import static dev.minonia.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.minonia.StandIns;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.RegisteredDevice;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/** Mode 2: a coordinator started by hand, its device id and public key given to the client. */
class DeploymentModeTest {
    @TempDir
    static Path dir;

    @Test
    void connectsAndRegistersTheDeviceOnce() throws Exception {
        try (StandIns standIns = new StandIns()) {
            JsonObject ready = standIns.coordinator(dir.resolve("coordinator"));
            JsonObject identity = ready.getAsJsonObject("identity");
            // Key/value pairs: even indexes hold property names and odd indexes hold values.
            // Indexes 3, 5 and 7 are reused below for address, port and device id.
            String[] settings = {
                    "minonia.controlPlane", "local",
                    "minonia.coordinator.address", ready.get("address").getAsString(),
                    "minonia.coordinator.port", ready.get("port").getAsString(),
                    "minonia.coordinator.deviceId", identity.get("device_id").getAsString(),
                    "minonia.coordinator.publicKey", identity.get("public_key").getAsString()};
            Path game = dir.resolve("game");

            // The first launch, in a client of its own, registers the account and the device, then quits.
            String[] options = new String[settings.length / 2];
            // Turns each pair into one option, so "minonia.controlPlane", "local" becomes
            // "-Dminonia.controlPlane=local".
            for (int i = 0; i < settings.length; i += 2) {
                options[i / 2] = "-D" + settings[i] + "=" + settings[i + 1];
            }
            StandIns.Client first = standIns.client(game, Map.of(), options);
            await(first::run, "FilaMC connected");
            first.run("quit");
            // Quit must end the first process within 20 seconds, or the assertion fails before the
            // second launch.
            assertTrue(first.process().waitFor(20, TimeUnit.SECONDS));

            // The second launch with the same game folder finds its device registered already.
            ClientLauncher client = StandIns.startClient(game, settings);
            await(client::run, "FilaMC connected");
            assertEquals("Connected to configured coordinator", MinoNiaMod.bootstrapStatus().message());
            // Built from settings[3], settings[5] and settings[7]: address, port and expected
            // device id.
            CoordinatorConnection coordinator = new CoordinatorConnection(settings[3], Integer.parseInt(settings[5]), settings[7]);
            FabricMinoNiaService service = MinoNiaMod.service().orElseThrow();
            List<RegisteredDevice> devices = service.listRegisteredDevices(coordinator);
            // Exactly one device means the second launch reused the first registration instead of
            // adding another.
            assertEquals(1, devices.size());
            assertEquals(service.deviceIdentity().deviceId(), devices.getFirst().device().deviceId());
            // No shared worlds exist, since neither launch created one.
            assertTrue(MinoNiaMod.productService().orElseThrow().listMinoNia().isEmpty());
            client.stop();
        }
    }
}
