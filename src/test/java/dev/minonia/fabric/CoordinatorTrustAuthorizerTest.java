/*
 * Checks which Core operations CoordinatorTrustAuthorizer sends by running a loopback server that
 * reads one JSON request per connection. It records each request in calls as "operation device key
 * allowed_world_ids" and answers success with the same request_id. startCore wires a
 * FabricMinoNiaService to that server before each test. Each test drives an authorizer and
 * compares the recorded calls. Between them they cover the pin sent when there are no initial
 * worlds, de-duplicated sorted world lists, and concurrent calls that only ever grow the list.
 */
package dev.minonia.fabric;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.minonia.core.CoreEndpoint;
import dev.minonia.core.IpcClient;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.DeviceIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the authorizer asks Core to persist, observed at a Core IPC stand-in on 127.0.0.1:0 that
 * records each operation with its allowed world list.
 */
class CoordinatorTrustAuthorizerTest {
    /**
     * The device id and key here appear in every recorded call; the other two fields are never
     * checked.
     */
    private static final DeviceIdentity COORDINATOR = new DeviceIdentity(1, "coordinator-device", "coordinator-key", "now");

    @TempDir
    Path gameDirectory;
    private ServerSocket core;
    /**
     * Thread-safe because the accept loop appends on its own virtual thread while the test thread
     * reads.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private FabricMinoNiaService worlds;

    @BeforeEach
    void startCore() throws IOException {
        // Port 0 lets the system choose a free port, and the socket binds to loopback only; the
        // chosen port is read back for the IpcClient.
        core = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            // stopCore closes the socket, so accept throws, the catch swallows it and this check
            // ends the loop.
            while (!core.isClosed()) {
                try (Socket socket = core.accept()) {
                    var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    // Reads only the first line, so each request must be one newline-terminated
                    // JSON object on its own connection.
                    JsonObject request = JsonParser.parseString(reader.readLine()).getAsJsonObject();
                    JsonObject payload = request.getAsJsonObject("payload");
                    // allowed_world_ids is written with JsonElement's toString, so the world list
                    // is recorded as compact JSON such as ["world-a","world-b"].
                    calls.add(request.get("operation").getAsString() + " " + payload.get("device_id").getAsString()
                            + " " + payload.get("public_key").getAsString() + " " + payload.get("allowed_world_ids"));
                    // The reply echoes the request's request_id, so the reply is matched to this
                    // request.
                    socket.getOutputStream().write(("{\"protocol_version\":1,\"request_id\":\""
                            + request.get("request_id").getAsString() + "\",\"success\":true,\"data\":{}}\n").getBytes(UTF_8));
                } catch (Exception ignored) {
                    // test ended
                }
            }
        });
        IpcClient ipc = new IpcClient(new CoreEndpoint(InetAddress.getLoopbackAddress(), core.getLocalPort()),
                "test-token-0123456789", Duration.ofSeconds(5));
        // The last argument is a predicate that answers false for every save.
        worlds = new FabricMinoNiaService(new SharedWorldCoreClient(ipc), new MinecraftSaveLocator(gameDirectory),
                save -> false);
    }

    @AfterEach
    void stopCore() throws IOException {
        core.close();
    }

    /**
     * Builds the expected record of a trust_peer call for the coordinator with the given JSON
     * list.
     */
    private static String trust(String worlds) {
        return "trust_peer coordinator-device coordinator-key " + worlds;
    }

    @Test
    void withoutInitialWorldsTheCoordinatorIsPinnedAndEachNewWorldPersistsTheWholeSortedList() {
        CoordinatorTrustAuthorizer authorizer = new CoordinatorTrustAuthorizer(worlds, COORDINATOR, List.of());
        // Trace: world-b sends [b]; world-a sends [a,b]; the repeated world-a sends nothing; the
        // first authorizeAll adds c; the second brings nothing new and sends nothing. After the
        // pin, that makes four calls.
        authorizer.authorize("world-b");
        authorizer.authorize("world-a");
        authorizer.authorize("world-a");
        authorizer.authorizeAll(List.of("world-b", "world-c"));
        authorizer.authorizeAll(List.of("world-c", "world-a"));

        assertEquals(List.of(
                "pin_coordinator coordinator-device coordinator-key []",
                trust("[\"world-b\"]"),
                trust("[\"world-a\",\"world-b\"]"),
                trust("[\"world-a\",\"world-b\",\"world-c\"]")), calls);
    }

    @Test
    void initialWorldsAreTrustedAtOnceInsteadOfPinning() {
        // Three ids with one duplicate yield a single trust call with the sorted, de-duplicated
        // pair and no pin_coordinator.
        new CoordinatorTrustAuthorizer(worlds, COORDINATOR, List.of("world-2", "world-1", "world-2"));

        assertEquals(List.of(trust("[\"world-1\",\"world-2\"]")), calls);
    }

    @Test
    void concurrentAuthorizationsPersistGrowingListsThatKeepEveryEarlierWorld() throws Exception {
        // The initial world-00 gives the first call, and the 16 threads give one more each, which
        // makes 17.
        CoordinatorTrustAuthorizer authorizer = new CoordinatorTrustAuthorizer(worlds, COORDINATOR, List.of("world-00"));
        // Every thread waits on this latch so that all 16 authorizations start together and
        // overlap.
        CountDownLatch go = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            String worldId = "world-%02d".formatted(i);
            threads.add(Thread.ofPlatform().start(() -> {
                try {
                    go.await();
                } catch (InterruptedException exception) {
                    throw new RuntimeException(exception);
                }
                authorizer.authorize(worldId);
            }));
        }
        go.countDown();
        for (Thread thread : threads) {
            thread.join();
        }

        assertEquals(17, calls.size());
        for (int i = 1; i < calls.size(); i++) {
            // The greedy ".*\[" drops everything up to the last bracket, and the other
            // alternatives drop "]" and the quotes. For example, "… [\"world-00\",\"world-01\"]"
            // becomes "world-00,world-01".
            List<String> previous = List.of(calls.get(i - 1).replaceAll(".*\\[|\\]|\"", "").split(","));
            List<String> current = List.of(calls.get(i).replaceAll(".*\\[|\\]|\"", "").split(","));
            // Each call must add exactly one world and keep all earlier ones, so an update that
            // lost a concurrent world would fail here.
            assertEquals(previous.size() + 1, current.size(), calls.get(i));
            assertTrue(current.containsAll(previous), calls.get(i));
        }
        // List.toString joins with ", ", and removing the space gives the compact JSON form of the
        // full list from world-00 to world-16.
        assertEquals(trust(IntStream.rangeClosed(0, 16).mapToObj("\"world-%02d\""::formatted).toList().toString()
                .replace(", ", ",")), calls.getLast());
    }
}
