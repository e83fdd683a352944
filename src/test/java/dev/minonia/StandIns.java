package dev.minonia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts the stand-in processes of stubs/ the way a user does (the coordinator by
 * hand, the backend, a second client) and stops them after the test.
 */
public final class StandIns implements AutoCloseable {
    public static final Path STUBS = Path.of("stubs").toAbsolutePath();
    public static final Path CORE = STUBS.resolve("sharedworld-core");

    private final List<Process> processes = new ArrayList<>();

    /** Starts `sharedworld-core coordinator --state DIR --port 0`; returns its ready line. */
    public JsonObject coordinator(Path state) {
        return JsonParser.parseString(firstLine(start(List.of(CORE.toString(), "coordinator",
                "--state", state.toString(), "--port", "0")))).getAsJsonObject();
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
