package dev.minonia.fabric;

import static dev.minonia.StandIns.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.controlplane.BackendSharedWorldRuntime;
import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/**
 * Backend sign-in from the client's start (mode 1): the development account in this JVM, launcher
 * tokens and another identity in client processes of their own; the failure texts they end in.
 */
class BackendSignInTest {
    @TempDir
    static Path dir;
    static final StandIns standIns = new StandIns();
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static String url;
    static ClientLauncher client;

    @BeforeAll
    static void start() {
        // Tokens live 2 s, so the device must re-authenticate to keep working.
        url = standIns.backend("--launcher-token", "handoff-1", "--token-ttl", "2");
        // Installed before the client starts so its earliest log lines are captured; the tee still
        // passes everything to the previous System.err.
        System.setErr(new PrintStream(new TeeStream(System.err), true));
        client = StandIns.startClient(dir.resolve("dana"), "minonia.backend.url", url, "minonia.backend.devAccount", "dana",
                "minonia.test.sharedWorldDriver", "true", "filamc.environment", "development");
    }

    @AfterAll
    static void stop() {
        client.stop();
        // The backend runtime is held in MinoNiaMod's static state rather than by the client
        // launcher, so it is closed here on its own.
        MinoNiaMod.backendRuntime().ifPresent(BackendSharedWorldRuntime::close);
        standIns.close();
    }

    @Test
    void developmentAccountSignsInAndReauthenticates() throws Exception {
        assertTrue(client.run("screen").contains("FilaMC connected"));
        assertEquals("FILAMC authenticated as dana", MinoNiaMod.bootstrapStatus().message());
        // until polls because the test driver's listing is logged after sign-in, not during the
        // screen call.
        until(() -> log.toString().contains("SharedWorld test driver listed 0 backend worlds"));
        assertTrue(log.toString().contains("FILAMC authenticated as dana"));
        Path events = dir.resolve("dana/logs/filamc-development.jsonl");
        until(() -> Files.readString(events).contains("\"stage\":\"worlds-listed\""));
        assertTrue(Files.readString(events).matches("(?s).*\"stage\":\"worlds-listed\".*\"world_count\":0.*"));
        // Re-authentication: the device token is replaced before it expires, so calls keep working
        // after the first token's expiry.
        BackendSharedWorldRuntime runtime = MinoNiaMod.backendRuntime().orElseThrow();
        // The first device token's expiry, read before waiting.
        Instant first = Instant.parse(runtime.currentBootstrap().deviceAuthentication().expiresAt());
        // Waits until a second past that expiry; with a 2 s token life, the token must have been
        // replaced by then for the next two checks to pass.
        until(() -> Instant.now().isAfter(first.plusSeconds(1)));
        assertTrue(Instant.parse(runtime.currentBootstrap().deviceAuthentication().expiresAt()).isAfter(first));
        // A backend call made after the first token expired still succeeds.
        assertEquals(0, runtime.listWorlds().size());
    }

    @Test
    void launcherTokenSignsInOnceAndAnotherIdentityIsRefused() {
        // Another Core repository (game folder) for dana: its identity key differs from the one registered.
        StandIns.Client other = standIns.client(dir.resolve("dana-elsewhere"), Map.of(),
                "-Dminonia.backend.url=" + url, "-Dminonia.backend.devAccount=dana");
        StandIns.Client launcher = standIns.client(dir.resolve("launcher"),
                Map.of("FILAMC_LAUNCHER_BOOTSTRAP_TOKEN", "handoff-1"), "-Dminonia.backend.url=" + url);
        assertTrue(launcher.run("screen").contains("FilaMC connected"));
        StandIns.Client reused = standIns.client(dir.resolve("reused"),
                Map.of("FILAMC_LAUNCHER_BOOTSTRAP_TOKEN", "handoff-1"), "-Dminonia.backend.url=" + url);
        assertTrue(reused.run("screen").contains("Services offline"));
        // The Shared Worlds page shows the mapped text (clipped to its line) instead of the backend's own.
        assertTrue(notice(reused).startsWith("The launcher sign"));
        assertTrue(notice(other).startsWith("This development "));
    }

    /**
     * Opens Shared Worlds and captures the text line following the page title at 12,40. The group
     * ends at the next quote followed by at, so the notice must fit on one screen line.
     */
    private static String notice(StandIns.Client client) {
        client.run("click Shared Worlds");
        Matcher notice = Pattern.compile("text \"Shared Worlds\" at 12,40\n  text \"(.*)\" at").matcher(client.run("screen"));
        assertTrue(notice.find());
        return notice.group(1);
    }

    @Test
    void failureTextsMapping() throws Exception {
        // bootstrapFailureMessage is private and called with a null receiver, so it is static and
        // reached through reflection.
        Method method = MinoNiaClient.class.getDeclaredMethod("bootstrapFailureMessage", RuntimeException.class);
        method.setAccessible(true);
        // Wraps the reflective call so any reflection error fails the test as an AssertionError.
        Function<RuntimeException, String> map = failure -> {
            try {
                return (String) method.invoke(null, failure);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        String handoff = "The launcher sign-in handoff expired or was already used. Close Minecraft and press Play again.";
        assertEquals(handoff, map.apply(new CoreException(CoreErrorCode.UNAUTHORIZED,
                "Launcher bootstrap credential was already consumed")));
        // A consumed-credential CoreException and an invalid-token message both map to the same
        // handoff text.
        assertEquals(handoff, map.apply(new IllegalStateException("Launcher bootstrap token is invalid")));
        // The identity text wins over the handoff text; other messages pass unchanged; no message: the class name.
        assertTrue(map.apply(new IllegalStateException("identity is immutable once registered; already consumed"))
                .startsWith("This development account is linked"));
        assertEquals("Shared World Core is unavailable",
                map.apply(new IllegalStateException("Shared World Core is unavailable")));
        assertEquals("IllegalStateException", map.apply(new IllegalStateException()));
    }

    /** Keeps what the loggers write to standard error, and passes it on. */
    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream out;

        TeeStream(PrintStream out) {
            this.out = out;
        }

        /**
         * Both writes are synchronized so bytes from concurrent logging threads reach the real
         * stream and log in the same order.
         */
        @Override
        public synchronized void write(int b) {
            out.write(b);
            log.write(b);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            out.write(bytes, offset, length);
            log.write(bytes, offset, length);
        }
    }
}
