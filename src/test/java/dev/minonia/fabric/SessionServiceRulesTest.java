/*
 * Builds one Core process, one account and one FabricSharedWorldSessionService in
 * coreWithAnAccount, and every ordered test then uses them. A FakeMinecraft records each adapter
 * call the service makes. Each test creates its own shared world through sharedWorld, but the call
 * list, the ready flag and the account are shared, so tests clear or restore them. The
 * synchronizeWorld checks instead build product services over a reflective proxy core that answers
 * only two methods. The Order annotations fix the sequence in which this shared state changes.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.minonia.StandIns;
import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.SharedWorldSessionCore;
import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.RecoveryDisposition;
import dev.minonia.core.model.ReplicaLocationHint;
import dev.minonia.core.model.WorldAvailabilityState;
import dev.minonia.core.model.WorldRecoveryStatus;
import dev.minonia.core.process.CoreProcessManager;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;

/**
 * The failure rules of FabricSharedWorldSessionService, on the real Core and coordinator stand-ins
 * with a MinecraftSessionAdapter double, and SharedWorldProductService.synchronizeWorld's
 * preconditions. The authority-lost rule revokes this device, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionServiceRulesTest {
    /**
     * Static because the directory is shared by the BeforeAll setup and every test.
     */
    @TempDir
    static Path dir;
    /**
     * Created when the class loads and closed in stop.
     */
    static final StandIns stand = new StandIns();
    /**
     * Set once in coreWithAnAccount and read by every test; static because BeforeAll methods are
     * static.
     */
    static CoreProcessManager process;
    static SharedWorldCoreClient core;
    static CoordinatorConnection coordinator;
    /**
     * A single double shared by the service and all tests, so its call list keeps growing across
     * tests unless cleared.
     */
    static final FakeMinecraft minecraft = new FakeMinecraft();
    static FabricSharedWorldSessionService sessions;

    @BeforeAll
    static void coreWithAnAccount() {
        // The coordinator's ready JSON supplies both the port to connect to and the identity whose
        // device id and public key the Core pins.
        JsonObject ready = stand.coordinator(dir.resolve("coordinator"));
        JsonObject identity = ready.getAsJsonObject("identity");
        coordinator = new CoordinatorConnection("127.0.0.1", ready.get("port").getAsInt(),
                identity.get("device_id").getAsString());
        // Setup order: start the Core, initialize the repository, pin the coordinator identity,
        // create the account, then register it with the coordinator. sharedWorld and every test
        // assume all of these have run.
        process = StandIns.coreManager(dir.resolve("repository"));
        core = process.start();
        core.initializeRepository();
        core.pinCoordinator(new DeviceIdentity(1, coordinator.expectedDeviceId(),
                identity.get("public_key").getAsString(), identity.get("created_at").getAsString()));
        core.initializeAccount("Rules");
        core.registerAccount(coordinator);
        // The first Duration is the startup timeout that the service hands to awaitReady, as the
        // first test checks.
        sessions = new FabricSharedWorldSessionService(core, minecraft, Duration.ofMillis(300), Duration.ofSeconds(5));
    }

    @AfterAll
    static void stop() {
        // try (stand) closes StandIns even if closing the process throws. process is null if setup
        // failed before starting it.
        try (stand) {
            if (process != null) process.close();
        }
    }

    /**
     * Writes a save under dir/saves/name, creates a Core world from it owned by this account, and
     * registers it with the coordinator. Returns the new world id. Each test passes a different
     * name, so each gets its own save directory.
     */
    static String sharedWorld(String name) throws Exception {
        Path save = Files.createDirectories(dir.resolve("saves").resolve(name));
        WorldData.create(name, GameType.SURVIVAL, 1, false).write(save);
        String worldId = core.createWorld(name, core.accountIdentity().userId(), save,
                new GameEnvironment("26.2", "0.19.5", null)).worldId();
        core.registerSharedWorld(worldId, coordinator);
        return worldId;
    }

    /**
     * Derives the world's working directory inside the repository. It is passed to startHosting
     * and, as a function, to SharedWorldProductService.
     */
    static Path working(String worldId) {
        return dir.resolve("repository/worlds").resolve(worldId).resolve("working");
    }

    @Test
    @Order(1)
    void startTimeoutFailsTheSessionAndStopsMinecraft() throws Exception {
        String worldId = sharedWorld("Slow");
        // With ready false, awaitReady throws TIMEOUT at once instead of waiting, just like a
        // server that never comes up.
        minecraft.ready = false;
        CoreException timeout = assertThrows(CoreException.class,
                () -> sessions.startHosting(worldId, working(worldId), coordinator, Duration.ofSeconds(30)));
        // Restored before any assertion can fail, so the later tests still get a server that
        // becomes ready.
        minecraft.ready = true;
        assertEquals(CoreErrorCode.TIMEOUT, timeout.code());
        assertEquals(Duration.ofMillis(300), minecraft.readyTimeout, "the service's startup timeout");
        // Only the first three recorded calls are compared: the failed start requests shutdown
        // after prepare and start.
        assertEquals(List.of("prepare", "start", "shutdown"), minecraft.calls.subList(0, 3));
        // The Core marks the session failed and the coordinator no longer reports an active
        // session for the world.
        assertEquals("failed", core.hostingStatus(worldId).session().state());
        assertNull(core.activeSession(worldId, coordinator).activeSession(), "the lease is released");
    }

    @Test
    @Order(2)
    void aSecondStartIsRefusedAndStopWithoutHostIsNotFound() throws Exception {
        String worldId = sharedWorld("Busy");
        // Clears calls left over from the first test, so the exact list can be compared.
        minecraft.calls.clear();
        assertEquals("active", sessions.startHosting(worldId, working(worldId), coordinator, Duration.ofSeconds(30))
                .session().state());
        // A start on a world that is already hosting fails with SESSION_CONFLICT before any
        // adapter call.
        CoreException concurrent = assertThrows(CoreException.class,
                () -> sessions.startHosting(worldId, working(worldId), coordinator, Duration.ofSeconds(30)));
        assertEquals(CoreErrorCode.SESSION_CONFLICT, concurrent.code());
        assertEquals(List.of("prepare", "start"), minecraft.calls, "the second start never reaches Minecraft");
        assertEquals("stopped", sessions.stopHosting(worldId).status().session().state());
        // A normal stop requests a graceful shutdown and then waits for the world to close safely,
        // in that order.
        assertEquals(List.of("prepare", "start", "shutdown", "closed"), minecraft.calls);
        // A world that was hosted and stopped, and a world that was never hosted, both give
        // SESSION_NOT_FOUND.
        for (String noHost : List.of(worldId, sharedWorld("Idle"))) {
            assertEquals(CoreErrorCode.SESSION_NOT_FOUND,
                    assertThrows(CoreException.class, () -> sessions.stopHosting(noHost)).code());
        }
    }

    @Test
    @Order(3)
    void synchronizeWorldPreconditions() throws Exception {
        FabricMinoNiaService worlds = new FabricMinoNiaService(core, new MinecraftSaveLocator(dir), path -> false);
        AutomaticConnectionOptions options = new AutomaticConnectionOptions(List.of(), null, null, null);
        String worldId = sharedWorld("Current");
        SharedWorldProductService real = new SharedWorldProductService(worlds, sessions, coordinator, options,
                Duration.ofSeconds(30), SessionServiceRulesTest::working);
        // A freshly shared world is READY_TO_HOST, so synchronizeWorld refuses it with
        // SESSION_CONFLICT and names that state in the message.
        CoreException notNeeded = assertThrows(CoreException.class, () -> real.synchronizeWorld(worldId));
        assertEquals(CoreErrorCode.SESSION_CONFLICT, notNeeded.code());
        assertTrue(notNeeded.getMessage().contains("READY_TO_HOST"), notNeeded.getMessage());

        // Shared by both proxy-backed services. The failing case adds nothing to it, so the final
        // check sees only the successful call.
        List<String> sources = new CopyOnWriteArrayList<>();
        // With this as the only hint, no source qualifies. Its second value and last two flags
        // differ from those of the eligible hints below.
        ReplicaLocationHint stale = new ReplicaLocationHint("stale", "old", true, false, false);
        SharedWorldProductService none = product(worlds, options, List.of(stale), sources);
        assertEquals(CoreErrorCode.CANONICAL_SOURCE_UNAVAILABLE, assertThrows(CoreException.class,
                () -> none.synchronizeWorld(worldId), "thrown, not a failed future").code());
        SharedWorldProductService some = product(worlds, options, List.of(stale,
                new ReplicaLocationHint("first", "new", true, true, true),
                new ReplicaLocationHint("second", "new", true, true, true)), sources);
        CompletableFuture<?> sync = some.synchronizeWorld(worldId);
        // join waits for the synchronization to finish and rethrows its failure, so sources is
        // complete before it is checked.
        sync.join();
        // Two eligible hints follow the stale one, but exactly one call is made, with the first of
        // them.
        assertEquals(List.of("first"), sources, "the first eligible source in list order");
    }

    /** A product service whose session core reports SYNC_REQUIRED with the hints and records sync sources. */
    static SharedWorldProductService product(FabricMinoNiaService worlds, AutomaticConnectionOptions options,
                                             List<ReplicaLocationHint> hints, List<String> sources) {
        // A JDK dynamic proxy for SharedWorldSessionCore. Any method other than the two handled
        // throws UnsupportedOperationException, so an unexpected call by the service fails the
        // test.
        SharedWorldSessionCore syncCore = (SharedWorldSessionCore) Proxy.newProxyInstance(
                SharedWorldSessionCore.class.getClassLoader(), new Class<?>[] {SharedWorldSessionCore.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // Reports SYNC_REQUIRED with the given hints for whatever world id is asked,
                    // so synchronizeWorld gets past its READY_TO_HOST refusal.
                    case "getWorldRecoveryStatus" -> new WorldRecoveryStatus((String) args[0],
                            WorldAvailabilityState.SYNC_REQUIRED, "old", "new", null, false, false,
                            CoreErrorCode.REPLICA_INCOMPLETE, null, RecoveryDisposition.USER_ACTION_REQUIRED, null, hints);
                    case "synchronizeWorldAutomatic" -> {
                        // The second argument is recorded as the source the service chose; null is
                        // returned as the call's result.
                        sources.add((String) args[1]);
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // Reuses the shared FakeMinecraft, but only synchronizeWorld is called on the services
        // built here.
        FabricSharedWorldSessionService syncing = new FabricSharedWorldSessionService(syncCore, minecraft,
                Duration.ofSeconds(1), Duration.ofSeconds(1));
        return new SharedWorldProductService(worlds, syncing, coordinator, options, Duration.ofSeconds(30),
                SessionServiceRulesTest::working);
    }

    @Test
    @Order(4)
    void authorityLostStopsTheLocalHost() throws Exception {
        String worldId = sharedWorld("Revoked");
        sessions.startHosting(worldId, working(worldId), coordinator, Duration.ofSeconds(3));
        // Drops the prepare and start entries, so only the calls made after revocation are
        // compared.
        minecraft.calls.clear();
        // Renewing the lease fails once the coordinator has revoked this device.
        core.revokeDevice(core.deviceIdentity().deviceId(), coordinator);
        // Polls hostingStatus until the session state becomes authority_lost.
        StandIns.until(() -> sessions.hostingStatus(worldId).session().state(), "authority_lost"::equals);
        // Losing authority requests a graceful shutdown only; no wait for a safe close is
        // recorded.
        assertEquals(List.of("shutdown"), minecraft.calls);
        // Once authority is lost, the session is gone and a stop finds nothing to stop.
        assertEquals(CoreErrorCode.SESSION_NOT_FOUND,
                assertThrows(CoreException.class, () -> sessions.stopHosting(worldId)).code());
    }

    /** The MinecraftSessionAdapter double: records its calls; ready at once unless told otherwise. */
    static final class FakeMinecraft implements MinecraftSessionAdapter {
        /**
         * Thread-safe because the test thread reads it while the service may append from its own
         * threads, as when authority is lost.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * volatile so a change made on the test thread is seen by whichever thread calls
         * awaitReady.
         */
        volatile boolean ready = true;
        /**
         * The last timeout passed to awaitReady, kept for the first test to check.
         */
        volatile Duration readyTimeout;

        @Override public void prepareWorkingWorld(Path managedWorld) {
            calls.add("prepare");
        }

        /**
         * Each start returns a new session handle whose methods only record and return at once.
         */
        @Override public RunningSession start(Path managedWorld) {
            calls.add("start");
            return new RunningSession() {
                // Records the timeout before the ready check, so it is captured even on the
                // failing path.
                @Override public void awaitReady(Duration timeout) {
                    readyTimeout = timeout;
                    if (!ready) throw new CoreException(CoreErrorCode.TIMEOUT, "Minecraft integrated server startup timed out");
                }

                @Override public InetSocketAddress gameplayEndpoint() {
                    return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
                }

                // Never completed, so the service is never told that the world closed from
                // outside.
                @Override public CompletableFuture<Void> externalClosure() {
                    return new CompletableFuture<>();
                }

                // Never completed, so no unexpected failure is ever reported.
                @Override public CompletableFuture<Throwable> unexpectedFailure() {
                    return new CompletableFuture<>();
                }

                @Override public void requestGracefulShutdown() {
                    calls.add("shutdown");
                }

                // Records the call and returns without waiting.
                @Override public void awaitSafelyClosed(Duration timeout) {
                    calls.add("closed");
                }
            };
        }
    }
}
