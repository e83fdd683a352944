/*
 * Exercises failed starts of CoreProcessManager with generated bash scripts in place of the Core
 * executable. A loopback socket plays Core's IPC side, answering each request as a healthy health
 * check and recording the auth token it was sent. Each case writes SCRIPT plus a failing body into
 * its own directory. The first start runs that body; the second sees failed-once and prints a
 * ready line with the socket's port. failsThenStartsAgain checks the failure's code and message
 * and that the process died. It then checks that a second start succeeds with the expected
 * arguments and token.
 */
package dev.minonia.core.process;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A failed Core start leaves the manager STOPPED, its process gone, and a later start possible.
 * Each script fails on its first run and, on its second, reports readiness for the healthy IPC
 * stand-in below.
 */
class CoreProcessManagerTest {
    /**
     * The script leaves its pid, its arguments and the token from its environment next to itself
     * for the test to read. The first run creates failed-once and falls through to the appended
     * failing body. Later runs print a ready line carrying FAKE_PORT and then exec sleep so the
     * process stays alive like a running Core. The doubled backslash leaves a literal \n in the
     * string for printf to turn into a newline.
     */
    private static final String SCRIPT = """
            #!/bin/bash
            DIR=$(dirname "$0")
            echo $$ > "$DIR/pid"
            printf '%s' "$*" > "$DIR/args"
            printf '%s' "$SHAREDWORLD_CORE_TOKEN" > "$DIR/token"
            if [ -e "$DIR/failed-once" ]; then
              printf '{"event":"ready","protocol_version":1,"address":"127.0.0.1","port":%s}\\n' "$FAKE_PORT"
              exec sleep 30
            fi
            touch "$DIR/failed-once"
            """;

    @TempDir
    Path dir;
    /**
     * Its port reaches the scripts as FAKE_PORT through the environment map in config.
     */
    private ServerSocket ipc;
    /**
     * Tokens in arrival order; failsThenStartsAgain clears it first and then polls for the one the
     * healthy Core received.
     */
    private final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();

    @BeforeEach
    void startHealthyIpc() throws IOException {
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // socket local.
        ipc = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // One virtual thread serves connections one at a time: it reads a single JSON line,
        // records auth_token and echoes request_id in a success reply whose status is ok. Any
        // error, including accept failing once stopIpc closes the socket, is swallowed, and the
        // loop ends when isClosed turns true.
        Thread.ofVirtual().start(() -> {
            while (!ipc.isClosed()) {
                try (Socket socket = ipc.accept()) {
                    var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    JsonObject request = JsonParser.parseString(reader.readLine()).getAsJsonObject();
                    tokens.add(request.get("auth_token").getAsString());
                    socket.getOutputStream().write(("{\"protocol_version\":1,\"request_id\":\""
                            + request.get("request_id").getAsString() + "\",\"success\":true,\"data\":"
                            + "{\"status\":\"ok\",\"repository_initialized\":true,\"protocol_version\":1}}\n").getBytes(UTF_8));
                } catch (Exception ignored) {
                    // test ended
                }
            }
        });
    }

    @AfterEach
    void stopIpc() throws IOException {
        ipc.close();
    }

    /**
     * Only the startup timeout varies per case; the other two durations stay at 5 s and 500 ms.
     */
    private CoreProcessConfig config(List<String> command, Duration startupTimeout) {
        return new CoreProcessConfig(command, dir.resolve("repository"), startupTimeout, Duration.ofSeconds(5),
                Duration.ofMillis(500), Map.of("FAKE_PORT", Integer.toString(ipc.getLocalPort())));
    }

    /**
     * The failing body comes after SCRIPT, so it runs only when failed-once was absent. Owner-only
     * execute permission is needed because the manager runs the file directly.
     */
    private static Path writeScript(Path caseDir, String failingBody) throws IOException {
        Files.createDirectories(caseDir);
        Path script = caseDir.resolve("sharedworld-core");
        Files.writeString(script, SCRIPT + failingBody + "\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        return script;
    }

    /**
     * A fresh case directory per call keeps pid, args, token and failed-once from carrying over
     * between loop iterations that share this test's dir.
     */
    private void failsThenStartsAgain(String failingBody, Duration startupTimeout, CoreErrorCode expected,
            String messagePart) throws Exception {
        tokens.clear();
        Path caseDir = Files.createTempDirectory(dir, "case");
        Path script = writeScript(caseDir, failingBody);
        try (CoreProcessManager manager = new CoreProcessManager(config(List.of(script.toString()), startupTimeout))) {
            CoreException failure = assertThrows(CoreException.class, manager::start);
            assertEquals(expected, failure.code(), failure.getMessage());
            assertTrue(failure.getMessage().contains(messagePart), failure.getMessage());
            assertFalse(manager.isRunning());
            // The script wrote $$ before anything else, so this is the failed run's pid; a pid
            // ProcessHandle no longer knows counts as not alive.
            long failedPid = Long.parseLong(Files.readString(caseDir.resolve("pid")).trim());
            assertFalse(ProcessHandle.of(failedPid).map(ProcessHandle::isAlive).orElse(false),
                    "the failed Core process is not left running");
            // Taken after the failure and checked at the end: neither the failed start nor the
            // later successful one may complete it.
            CompletableFuture<CoreTermination> afterFailure = manager.unexpectedTermination().toCompletableFuture();

            assertEquals("ok", manager.start().health().status());
            assertTrue(manager.isRunning());
            // The args file now holds the second run's arguments: serve, the repository from
            // config and port 0.
            assertEquals("serve --repository " + dir.resolve("repository") + " --port 0",
                    Files.readString(caseDir.resolve("args")));
            String token = Files.readString(caseDir.resolve("token"));
            assertTrue(token.length() >= 43, token);
            // The health request reaches the virtual thread asynchronously, hence the 5 s poll; a
            // null on timeout fails the equality.
            assertEquals(token, tokens.poll(5, TimeUnit.SECONDS), "the IPC token is the one Core was given");
            assertFalse(afterFailure.isDone(), "a failed start is not an unexpected termination");
            manager.close();
            assertFalse(manager.isRunning());
        }
    }

    @Test
    void aMissingOrRelativeExecutableIsRefusedBeforeAnythingStarts() throws Exception {
        // Its parent directory does not exist yet, so this absolute path is missing until the
        // second block writes a script there.
        Path missing = dir.resolve("later").resolve("sharedworld-core");
        // Three refused commands: an absolute path that does not exist, a relative program name,
        // and a directory. All three must give the same message.
        for (List<String> command : List.of(List.of(missing.toString()), List.of("bash", "-c", "true"),
                List.of(dir.toString()))) {
            try (CoreProcessManager manager = new CoreProcessManager(config(command, Duration.ofSeconds(5)))) {
                CoreException failure = assertThrows(CoreException.class, manager::start);
                assertEquals(CoreErrorCode.PROCESS_FAILURE, failure.code());
                assertEquals("Shared World Core executable is missing", failure.getMessage());
                assertFalse(manager.isRunning());
            }
        }

        // The same manager retries once the executable exists. Creating failed-once first skips
        // the failing branch, so the script reports ready on its first run.
        try (CoreProcessManager manager = new CoreProcessManager(config(List.of(missing.toString()), Duration.ofSeconds(5)))) {
            assertThrows(CoreException.class, manager::start);
            writeScript(missing.getParent(), "");
            Files.createFile(missing.resolveSibling("failed-once"));
            manager.start();
            assertTrue(manager.isRunning());
        }
    }

    @Test
    void aBadReadinessLineFailsTheStart() throws Exception {
        // Each line is wrong in one way: not JSON, a different event, no port, a port above 65535,
        // no address.
        for (String line : List.of(
                "not json",
                "{\"event\":\"started\",\"protocol_version\":1,\"address\":\"127.0.0.1\",\"port\":5}",
                "{\"event\":\"ready\",\"protocol_version\":1,\"address\":\"127.0.0.1\"}",
                "{\"event\":\"ready\",\"protocol_version\":1,\"address\":\"127.0.0.1\",\"port\":70000}",
                "{\"event\":\"ready\",\"protocol_version\":1,\"port\":5}")) {
            // The single quotes keep the JSON intact for bash; every variant must fail with a
            // message mentioning readiness.
            failsThenStartsAgain("echo '" + line + "'", Duration.ofSeconds(5), CoreErrorCode.PROCESS_FAILURE, "readiness");
        }
    }

    @Test
    void aCoreThatExitsBeforeReadinessFailsWithItsExitCode() throws Exception {
        // The message must carry the script's exit status 3; the stderr text is written but not
        // asserted.
        failsThenStartsAgain("echo 'cannot open repository' >&2; exit 3", Duration.ofSeconds(5),
                CoreErrorCode.PROCESS_FAILURE, "exited before readiness (exit 3)");
    }

    @Test
    void aSilentCoreTimesOutAndIsStopped() throws Exception {
        // Start must give up after the 500 ms startup timeout rather than wait for sleep 30. The
        // 10 s bound also covers the second, successful start and the close.
        long started = System.nanoTime();
        failsThenStartsAgain("exec sleep 30", Duration.ofMillis(500), CoreErrorCode.TIMEOUT, "timed out");
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    void anotherReadinessProtocolVersionIsIncompatible() throws Exception {
        // Version 2, then no version at all; both count as incompatible. The exec sleep keeps the
        // process alive, so the failure comes from the line and not from an exit.
        for (String version : List.of("\"protocol_version\":2,", "")) {
            failsThenStartsAgain("echo '{\"event\":\"ready\"," + version
                    + "\"address\":\"127.0.0.1\",\"port\":5}'; exec sleep 30",
                    Duration.ofSeconds(5), CoreErrorCode.UNSUPPORTED_VERSION, "incompatible");
        }
    }
}
