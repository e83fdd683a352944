/*
 * Integration tests for BackendSharedWorldRuntime against one backend process started through
 * StandIns. alice is the in-process client's runtime; bob, carol and dave are runtimes assembled
 * by runtime, each with its own Core process and game folder under the shared temp folder. start
 * and stop bracket all the tests, so accounts and worlds accumulate across them, and tests that
 * need a world create their own by name. The tests cover hosting with lease renewal, joining, the
 * gameplay bridge, hand-off publication, membership changes, stale snapshots, lapsed and failed
 * renewals and device revocation, checking the CoreErrorCode of each refusal.
 */
package dev.minonia.controlplane;

import static dev.minonia.StandIns.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.process.CoreProcessManager;
import dev.minonia.fabric.FabricMinoNiaService;
import dev.minonia.fabric.MinecraftSaveLocator;
import dev.minonia.fabric.MinecraftWorldActivityTracker;
import dev.minonia.fabric.MinoNiaMod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/**
 * BackendSharedWorldRuntime between two clients on one backend stand-in: alice is the in-process
 * client (game folder A, signed in by MinoNiaClient), bob and carol are runtimes built the way
 * MinoNiaMod builds one, each with its own Core and game folder.
 */
class BackendRuntimeTest {
    /**
     * A single folder for the whole class because the field is static; each account gets its own
     * subfolder.
     */
    @TempDir
    static Path temp;
    static final StandIns standIns = new StandIns();
    /**
     * stop closes these in reverse order, so each runtime closes before the Core process it was
     * built on.
     */
    static final List<AutoCloseable> opened = new ArrayList<>();
    static String url;
    static ClientLauncher client;
    static BackendSharedWorldRuntime alice;
    static BackendSharedWorldRuntime bob;
    static HttpControlPlaneClient bobBackend;

    @BeforeAll
    static void start() {
        // The backend starts first because its URL is passed to the client as the
        // minonia.backend.url property.
        url = standIns.backend();
        client = StandIns.startClient(temp.resolve("alice"), "minonia.backend.url", url);
        // The runtime is present only once startClient has started the client in this JVM.
        alice = MinoNiaMod.backendRuntime().orElseThrow();
        bobBackend = backend("bob");
        bob = runtime("bob", bobBackend);
    }

    @AfterAll
    static void stop() throws Exception {
        // Order matters: extra runtimes and Core processes close first, then the in-process
        // client, then the processes StandIns started.
        for (AutoCloseable closeable : opened.reversed()) closeable.close();
        client.stop();
        standIns.close();
    }

    static HttpControlPlaneClient backend(String account) {
        // Each call builds a new client for the named account against the shared backend URL.
        return new HttpControlPlaneClient(new BackendConfig(URI.create(url), account, Duration.ofSeconds(15)));
    }

    /** A second client's runtime: its own Core and game folder, signed in as the backend's account. */
    static BackendSharedWorldRuntime runtime(String account, ControlPlaneClient backend) {
        Path game = temp.resolve(account);
        // The repository sits where the mod keeps it inside a game folder, under
        // config/minonia/repository.
        CoreProcessManager process = StandIns.coreManager(game.resolve("config/minonia/repository"));
        opened.add(process);
        // start spawns the Core and returns its client; the repository is initialized before the
        // runtime uses it.
        SharedWorldCoreClient core = process.start();
        core.initializeRepository();
        BackendSharedWorldRuntime runtime = new BackendSharedWorldRuntime(core,
                new FabricMinoNiaService(core, new MinecraftSaveLocator(game), new MinecraftWorldActivityTracker()), backend);
        opened.add(runtime);
        // Bootstraps the account before the runtime is returned, so callers can use
        // currentBootstrap at once.
        runtime.bootstrap(account, null, "second device");
        return runtime;
    }

    /** Writes a save into alice's game folder and converts it; returns the world id. */
    static UUID aliceWorld(String name) throws Exception {
        return world("alice", alice, name);
    }

    /** Writes a save into the account's game folder and converts it with its runtime; returns the world id. */
    static UUID world(String account, BackendSharedWorldRuntime runtime, String name) throws Exception {
        Path save = temp.resolve(account + "/saves/" + name);
        Files.createDirectories(save.resolve("region"));
        // A minimal save: a level.dat carrying the name and lastPlayed, plus one 64 KiB
        // zero-filled region file.
        Files.writeString(save.resolve("level.dat"), "{\"levelName\":\"" + name + "\",\"lastPlayed\":1}");
        Files.write(save.resolve("region/r.0.0.mca"), new byte[64 * 1024]);
        // The folder name is passed as both of the first two arguments.
        return runtime.convertSingleplayer(name, name, GameEnvironment.unspecified()).worldId();
    }

    /** Play in alice's working copy of the world: a changed file, so that the next snapshot differs. */
    static void play(UUID world) throws Exception {
        // The working copy is found through the in-process service, so this helper applies to
        // alice's worlds only.
        Path working = Path.of(MinoNiaMod.service().orElseThrow().inspectWorld(world.toString()).workingCopy());
        Files.createDirectories(working.resolve("playerdata"));
        // A random value changes the file on every call, so two plays give two different
        // snapshots.
        Files.writeString(working.resolve("playerdata/alice.dat"), UUID.randomUUID().toString());
    }

    /** alice invites bob, bob accepts. */
    static void share(UUID world) {
        var bobAccount = bob.currentBootstrap().account();
        var grant = alice.invite(world, bobAccount.accountId(), bobAccount.identityUserId(), Duration.ofMinutes(5));
        // Accepts with the invitation id, authority revision and secret exactly as alice's grant
        // issued them.
        bob.accept(world, grant.invitation().invitationId(), grant.invitation().authorityRevision(), grant.secret());
    }

    /**
     * Returns the code of the CoreException the call must throw; any other outcome fails the test.
     */
    static CoreErrorCode failure(Runnable call) {
        return assertThrows(CoreException.class, call::run).code();
    }

    /**
     * Unlike failure, returns false instead of failing, so until can poll it; it is true only for
     * a CoreException with that code, and other exceptions propagate.
     */
    static boolean fails(Supplier<?> call, CoreErrorCode code) {
        try {
            call.get();
            return false;
        } catch (CoreException failure) {
            return failure.code() == code;
        }
    }

    @Test
    void hostJoinBridgeAndHandOff() throws Exception {
        UUID world = aliceWorld("valley");
        share(world);
        // The canonical snapshot as bob sees it before hosting, used below as the expected head
        // for presence and sync.
        String canonical = bob.listWorlds().stream().filter(w -> w.worldId().equals(world)).findFirst().orElseThrow()
                .canonicalSnapshotId();
        var hosted = alice.host(world, Duration.ofSeconds(3));
        UUID aliceDevice = hosted.session().hostDeviceId();
        // The lease renews (a 3 s lease renews every second) and alice's presence carries her head.
        Instant firstExpiry = Instant.parse(hosted.session().leaseExpiresAt());
        // Polls until the backend's lease expiry moves past the one host returned, which shows at
        // least one renewal happened.
        until(() -> Instant.parse(bobBackend.activeSession(world).leaseExpiresAt()).isAfter(firstExpiry));
        assertTrue(bobBackend.presence(world).stream().anyMatch(p -> p.deviceId().equals(aliceDevice)
                && canonical.equals(p.replicaSnapshotId())));
        // bob joins: offer/answer over signals (alice answers once she trusts bob's presence), peer sync, verified.
        var joined = bob.join(world);
        // The join must have brought bob's replica to the canonical snapshot, sourced from alice's
        // device.
        assertEquals("complete", joined.synchronization().status());
        assertEquals(canonical, joined.synchronization().targetSnapshotId());
        assertEquals(aliceDevice, joined.source().deviceId());
        // Gameplay: alice's bridge forwards to her Minecraft endpoint (an echo server here); bob connects
        // through his local proxy.
        try (ServerSocket minecraft = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // A loopback echo server acts as the Minecraft endpoint: whatever bob sends through
            // the tunnel comes straight back.
            Thread.startVirtualThread(() -> {
                try (Socket peer = minecraft.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception ignored) {
                    // the test reports what it did not receive
                }
            });
            // Only once the bridge points at the echo port can traffic from bob's proxy reach it.
            alice.activateGameplayBridge(world, new InetSocketAddress("127.0.0.1", minecraft.getLocalPort()));
            var proxy = bob.connectGameplay(world).endpoint();
            try (Socket game = new Socket(proxy.address(), proxy.port())) {
                new PrintWriter(game.getOutputStream(), true).println("hello host");
                // One line makes the round trip through bob's proxy, the session and alice's
                // bridge to the echo server and back.
                assertEquals("hello host", new BufferedReader(new InputStreamReader(game.getInputStream())).readLine());
            }
        }
        var diagnostics = bob.connectionDiagnostics(world).orElseThrow();
        assertEquals("connected", diagnostics.state());
        assertEquals(hosted.session().sessionId(), diagnostics.sessionId());
        // Hand-off: stage a snapshot of the played world and publish it as the new canonical one.
        play(world);
        var staged = alice.stageHandoffSnapshot(world);
        var published = alice.publishStagedCheckpoint(world, staged.snapshotId());
        // Publishing closes the session, which is why bob's next join finds no session.
        assertEquals("closed", published.status());
        assertEquals(staged.snapshotId(), bob.listWorlds().stream().filter(w -> w.worldId().equals(world))
                .findFirst().orElseThrow().canonicalSnapshotId());
        assertNotEquals(canonical, staged.snapshotId());
        assertEquals(CoreErrorCode.SESSION_NOT_FOUND, failure(() -> bob.join(world)));
        // bob's replica is now behind the canonical snapshot: he may not host from it.
        assertEquals(CoreErrorCode.STALE_PEER, failure(() -> bob.host(world, Duration.ofSeconds(30))));
    }

    @Test
    void membershipInviteRejectRevokeAcceptRemove() throws Exception {
        UUID world = aliceWorld("meadow");
        var bobAccount = bob.currentBootstrap().account();
        // Rejected, then a revoked invitation cannot be accepted.
        var first = alice.invite(world, bobAccount.accountId(), bobAccount.identityUserId(), Duration.ofMinutes(5));
        assertTrue(bob.invitations("pending").stream().anyMatch(i -> i.invitationId().equals(first.invitation().invitationId())));
        assertEquals("rejected", bob.reject(world, first.invitation().invitationId(), first.invitation().authorityRevision()).status());
        var second = alice.invite(world, bobAccount.accountId(), bobAccount.identityUserId(), Duration.ofMinutes(5));
        assertEquals("revoked", alice.revokeInvitation(world, second.invitation().invitationId(),
                second.invitation().authorityRevision()).status());
        assertEquals(CoreErrorCode.INVITATION_INVALID, failure(() -> bob.accept(world, second.invitation().invitationId(),
                second.invitation().authorityRevision(), second.secret())));
        // Accepted: bob is a member and lists the world; removed: he is not and does not.
        share(world);
        // Owner first, then member, in the order the backend lists them.
        assertEquals(List.of("owner", "member"), alice.members(world).stream().map(BackendDtos.Member::role).toList());
        assertTrue(bob.listWorlds().stream().anyMatch(w -> w.worldId().equals(world)));
        long revision = alice.removeMember(world, bobAccount.accountId(), bobAccount.identityUserId()).membershipRevision();
        assertEquals(3, revision);
        assertEquals(1, alice.members(world).size());
        assertTrue(bob.listWorlds().stream().noneMatch(w -> w.worldId().equals(world)));
        // After removal bob is refused even reading the member list.
        assertEquals(CoreErrorCode.MEMBERSHIP_DENIED, failure(() -> bob.members(world)));
    }

    @Test
    void aStagedSnapshotThatIsNoLongerTheHeadIsNotPublished() throws Exception {
        UUID world = aliceWorld("ridge");
        // A 30 s lease keeps authority for the whole test.
        alice.host(world, Duration.ofSeconds(30));
        play(world);
        var older = alice.stageHandoffSnapshot(world);
        play(world);
        var newer = alice.stageHandoffSnapshot(world);
        // After the second play and stage the older snapshot is no longer the head, so publishing
        // it is refused with STALE_PEER.
        assertEquals(CoreErrorCode.STALE_PEER, failure(() -> alice.publishStagedCheckpoint(world, older.snapshotId())));
        assertEquals(newer.snapshotId(), alice.publishStagedCheckpoint(world, newer.snapshotId()).candidateSnapshotId());
    }

    @Test
    void aLapsedLeaseLosesAuthority() throws Exception {
        UUID world = aliceWorld("delta");
        // A 1 s lease renews only after it has lapsed: the backend refuses the renewal.
        alice.host(world, Duration.ofSeconds(1));
        // Polls until staging fails with AUTHORITY_LOST, once the backend has refused the late
        // renewal.
        until(() -> fails(() -> alice.stageHandoffSnapshot(world), CoreErrorCode.AUTHORITY_LOST));
        assertEquals(CoreErrorCode.AUTHORITY_LOST,
                failure(() -> alice.activateGameplayBridge(world, new InetSocketAddress("127.0.0.1", 25565))));
    }

    @Test
    void aFailedRenewalIsRetriedWhileTheLeaseHolds() throws Exception {
        // dave's backend is unreachable for his first lease renewal only.
        HttpControlPlaneClient reachable = backend("dave");
        AtomicInteger renewals = new AtomicInteger();
        // A dynamic proxy over ControlPlaneClient: the first renew throws COORDINATOR_UNAVAILABLE,
        // and every other call, later renewals included, goes to the real client.
        ControlPlaneClient flaky = (ControlPlaneClient) Proxy.newProxyInstance(ControlPlaneClient.class.getClassLoader(),
                new Class<?>[] {ControlPlaneClient.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("renew") && renewals.getAndIncrement() == 0) {
                        throw new CoreException(CoreErrorCode.COORDINATOR_UNAVAILABLE, "FilaMC backend is unavailable", true, null);
                    }
                    try {
                        return method.invoke(reachable, arguments);
                    } catch (InvocationTargetException failure) {
                        // Unwraps the reflection wrapper so the runtime sees the same exception
                        // the real client threw.
                        throw failure.getCause();
                    }
                });
        BackendSharedWorldRuntime dave = runtime("dave", flaky);
        UUID world = world("dave", dave, "harbor");
        var hosted = dave.host(world, Duration.ofSeconds(3));
        // Requires a second renew attempt and a lease extended past the one host returned, so the
        // failed renewal was retried before the 3 s lease lapsed.
        until(() -> renewals.get() >= 2 && Instant.parse(reachable.activeSession(world).leaseExpiresAt())
                .isAfter(Instant.parse(hosted.session().leaseExpiresAt())));
        // Succeeds only if dave kept authority through the failed renewal.
        dave.stageHandoffSnapshot(world);
    }

    @Test
    void aRevokedDeviceIsRefused() {
        BackendSharedWorldRuntime carol = runtime("carol", backend("carol"));
        var device = carol.currentBootstrap().device();
        // Revokes carol's own device, passing both its device id and its sharedworld device id.
        carol.revokeDevice(device.deviceId(), device.sharedworldDeviceId());
        assertEquals(CoreErrorCode.DEVICE_REVOKED, failure(carol::listWorlds));
        // A fresh bootstrap by this runtime is refused too once its device is revoked.
        assertEquals(CoreErrorCode.DEVICE_REVOKED, failure(() -> carol.bootstrap("carol", null, "second device")));
    }
}
