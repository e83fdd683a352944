/*
 * Calls the shared SharedWorldConversionCoordinator directly and checks which requests it refuses,
 * with what message, and how it turns accepted names into save folders. call posts the calls to
 * the client thread and turns a thrown RuntimeException into its message. finished waits for
 * COMPLETE or FAILED, clicks Done on the result page and checks the stage is back to IDLE. Without
 * that step, the next request would be refused as an operation already running.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.fabric.SharedWorldConversionCoordinator.Stage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import standin.host.ClientLauncher;

/** SharedWorldConversionCoordinator's name and state rules, called on the client thread of a signed-in client. */
class ConversionRulesTest {
    @TempDir
    static Path game;
    static final StandIns standIns = new StandIns();
    /**
     * One shared instance, so its stage carries over between calls and between tests.
     */
    static final SharedWorldConversionCoordinator coordinator = SharedWorldConversionCoordinator.instance();
    static ClientLauncher client;

    @BeforeAll
    static void start() {
        client = StandIns.startClient(game, "minonia.backend.url", standIns.backend());
    }

    @AfterAll
    static void stop() {
        client.stop();
        standIns.close();
    }

    /** Runs the calls on the client thread; returns the refusal's message, or "started". */
    static String call(Consumer<Minecraft> calls) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        // execute queues the lambda on the client thread, and join blocks the test thread until it
        // has run.
        client.minecraft().execute(() -> {
            try {
                calls.accept(client.minecraft());
                answer.complete("started");
            } catch (RuntimeException refused) {
                // Only the message is returned, so a refusal without a message yields null.
                answer.complete(refused.getMessage());
            }
        });
        return answer.join();
    }

    /** Waits for the operation to finish, checks its stage and leaves the result page. */
    static SharedWorldConversionCoordinator.Status finished(Stage expected) throws Exception {
        // Polls status until the stage is terminal.
        SharedWorldConversionCoordinator.Status status = StandIns.until(coordinator::status,
                done -> done.stage() == Stage.COMPLETE || done.stage() == Stage.FAILED);
        assertEquals(expected, status.stage(), status.toString());
        StandIns.await(client::run, "SharedWorldOperationResultScreen");
        client.run("click Done");
        // Leaving the result page resets the coordinator to IDLE, which later calls depend on.
        assertEquals(Stage.IDLE, coordinator.status().stage());
        return status;
    }

    @Test
    void namesAreTrimmedOneTo64CharactersAndGiveAFreeSaveFolder() throws Exception {
        String refused = "World name must be 1-64 characters";
        // Blank, null and 65-character names, and a blank name for convertSelected, are all
        // refused before anything starts, so the stage stays IDLE.
        assertEquals(refused, call(mc -> coordinator.createNew(mc, "   ")));
        assertEquals(refused, call(mc -> coordinator.createNew(mc, null)));
        assertEquals(refused, call(mc -> coordinator.createNew(mc, "x".repeat(65))));
        assertEquals(refused, call(mc -> coordinator.convertSelected(mc, "any", " ")));
        assertEquals(Stage.IDLE, coordinator.status().stage());
        // Accepted: trimmed; the save folder is the lower-case name, with a suffix when taken.
        String[][] cases = {{"  Sunny Hill!  ", "sunny-hill"}, {"Sunny Hill", "sunny-hill-2"}, {"!!!", "sharedworld"},
                {"y".repeat(64), "y".repeat(64)}};
        // Worked cases: "  Sunny Hill!  " is trimmed and gets folder sunny-hill without the bang.
        // Sunny Hill again finds that folder taken and gets sunny-hill-2. "!!!" leaves no usable
        // characters and falls back to sharedworld. 64 y's is the longest name accepted and is
        // kept whole.
        for (String[] expected : cases) {
            assertEquals("started", call(mc -> coordinator.createNew(mc, expected[0])));
            assertTrue(finished(Stage.COMPLETE).worldId() != null);
            assertTrue(Files.isRegularFile(game.resolve("saves").resolve(expected[1]).resolve("level.dat")), expected[1]);
        }
        // The backend keeps the trimmed name with its punctuation, not the folder name.
        assertTrue(MinoNiaMod.backendRuntime().orElseThrow().listWorlds().stream().anyMatch(w -> w.name().equals("Sunny Hill!")));
    }

    @Test
    void oneOperationAtATimeOnlyWhenSignedInAndOnlyOnAClosedSave() throws Exception {
        // A second operation is refused while one runs.
        assertEquals("Another SharedWorld operation is already running", call(mc -> {
            // The first create starts; the second, in the same client-thread task, is refused, and
            // call reports the second's message.
            coordinator.createNew(mc, "First");
            coordinator.createNew(mc, "Second");
        }));
        // The first create still runs to completion and has to be cleared before the next call.
        finished(Stage.COMPLETE);
        // No world is open in this client, so convert-current is refused.
        assertEquals("A local singleplayer world must be open", call(coordinator::convertCurrent));
        // A save without level.dat fails the operation, with its result page.
        Files.createDirectories(game.resolve("saves/empty"));
        // The folder exists but has no level.dat: the request is accepted, and the failure arrives
        // later as a FAILED stage with a result page.
        assertEquals("started", call(mc -> coordinator.convertSelected(mc, "empty", "Empty")));
        assertEquals("World conversion failed: The selected save is missing level.dat",
                finished(Stage.FAILED).message());
        // Nothing starts unless bootstrap is READY.
        SharedWorldBootstrapStatus ready = MinoNiaMod.bootstrapStatus();
        // Forces a FAILED bootstrap status; finally restores the earlier status so later tests
        // keep a ready client.
        MinoNiaMod.updateBootstrapStatus(new SharedWorldBootstrapStatus(SharedWorldBootstrapStage.FAILED, "Signed out", true));
        try {
            assertEquals("MinoNia is unavailable: Signed out", call(mc -> coordinator.createNew(mc, "Third")));
        } finally {
            MinoNiaMod.updateBootstrapStatus(ready);
        }
        // The refused request left no operation behind.
        assertEquals(Stage.IDLE, coordinator.status().stage());
    }
}
