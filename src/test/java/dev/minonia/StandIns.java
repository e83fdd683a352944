package dev.minonia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;

import dev.minonia.core.process.CoreProcessConfig;
import dev.minonia.core.process.CoreProcessManager;

import standin.host.ClientLauncher;

/**
 * Test helper: starts the stand-in processes of stubs/ the way a user does (the coordinator by
 * hand, the backend, a second client) and stops them after the test; starts the client of this JVM
 * and polls until something shows.
 */
public final class StandIns implements AutoCloseable {
    public static final Path STUBS = Path.of("stubs").toAbsolutePath();
    public static final Path CORE = STUBS.resolve("sharedworld-core");

    private final List<Process> processes = new ArrayList<>();

    /** Sets minonia.core.executable to CORE and the name/value pairs, as -D options would, then starts the client here. */
    public static ClientLauncher startClient(Path game, String... properties) {
        System.setProperty("minonia.core.executable", CORE.toString());
        for (int i = 0; i < properties.length; i += 2) System.setProperty(properties[i], properties[i + 1]);
        return ClientLauncher.start(game);
    }

    /** Runs `screen` on a client until its output contains the text; returns that output. */
    public static String await(Function<String, String> client, String text) throws Exception {
        return until(() -> client.apply("screen"), screen -> screen.contains(text));
    }

    /** Polls the condition until it holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, Boolean::booleanValue);
    }

    /** Polls the probe (100 ms apart, 30 s at most, then fails with its last value) until done; returns that value. */
    public static <T> T until(Callable<T> probe, Predicate<? super T> done) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        T seen = probe.call();
        while (!done.test(seen)) {
            assertTrue(System.nanoTime() < deadline, "not within 30 s; last:\n" + seen);
            Thread.sleep(100);
            seen = probe.call();
        }
        return seen;
    }

    /** Starts `sharedworld-core coordinator --state DIR --port 0`; returns its ready line. */
    public JsonObject coordinator(Path state) {
        return JsonParser.parseString(firstLine(start(List.of(CORE.toString(), "coordinator",
                "--state", state.toString(), "--port", "0")))).getAsJsonObject();
    }

    /** A manager for a Core stand-in on REPOSITORY, with the 10 s timeouts MinoNiaMod gives its own. */
    public static CoreProcessManager coreManager(Path repository) {
        Duration timeout = Duration.ofSeconds(10);
        return new CoreProcessManager(new CoreProcessConfig(List.of(CORE.toString()), repository,
                timeout, timeout, timeout, Map.of()));
    }

    /** Starts `backend.sh 0 ARGS…`; returns its base URL. */
    public String backend(String... arguments) {
        List<String> command = new ArrayList<>(List.of(STUBS.resolve("backend.sh").toString(), "0"));
        command.addAll(List.of(arguments));
        String line = firstLine(start(command));
        return line.substring(line.indexOf("http://"));
    }

    /** Starts another client, `client.sh GAMEDIR OPTIONS…`, driven through its standard input. */
    public Client client(Path gameDir, Map<String, String> environment, String... options) {
        List<String> command = new ArrayList<>(List.of(STUBS.resolve("client.sh").toString(), gameDir.toString()));
        command.addAll(List.of(options));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().putAll(environment);
        return new Client(start(builder));
    }

    private Process start(List<String> command) {
        return start(new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD));
    }

    private Process start(ProcessBuilder builder) {
        try {
            Process process = builder.start();
            processes.add(process);
            return process;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static String firstLine(Process process) {
        try {
            return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public void close() {
        processes.reversed().forEach(process -> {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** A client in its own process; run sends one command line and returns what it printed. */
    public static final class Client {
        private final Process process;
        private final PrintWriter in;
        private final BufferedReader out;

        private Client(Process process) {
            this.process = process;
            this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        public String run(String line) {
            // The echo of the no-op that follows marks the end of this command's output.
            in.println(line);
            in.println("wait 0");
            StringBuilder output = new StringBuilder();
            try {
                for (String read; (read = out.readLine()) != null && !read.equals("> wait 0"); ) {
                    output.append(read).append('\n');
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            return output.toString();
        }

        public Process process() {
            return process;
        }
    }
}
