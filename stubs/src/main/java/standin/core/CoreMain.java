// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// Entry point of stubs/sharedworld-core:
//   serve --repository DIR --port P     the Core the mod's CoreProcessManager starts
//   coordinator --state DIR --port P    the coordinator (CoordinatorProcessManager, or by hand)
// Both listen on 127.0.0.1 (port 0: any free port), print one JSON ready line on stdout, log on
// stderr, and answer one request line per connection with one reply line.
package standin.core;

import com.google.gson.JsonObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;

public final class CoreMain {
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;

    private CoreMain() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String mode = args.length == 0 ? "" : args[0];
        int port = Integer.parseInt(options.getOrDefault("--port", "0"));
        JsonObject ready = new JsonObject();
        ready.addProperty("event", "ready");
        ready.addProperty("protocol_version", 1);
        ready.addProperty("address", "127.0.0.1");
        if (mode.equals("serve") && options.containsKey("--repository")) {
            String token = System.getenv("SHAREDWORLD_CORE_TOKEN");
            if (token == null || token.length() < 16) {
                exit("SHAREDWORLD_CORE_TOKEN must hold the IPC token (16 characters or more)");
            }
            CoreService service = new CoreService(new Repository(Path.of(options.get("--repository"))), token);
            run(port, ready, service::handle, () -> service.shutdownRequested);
        } else if (mode.equals("coordinator") && options.containsKey("--state")) {
            Coordinator coordinator = new Coordinator(Path.of(options.get("--state")).toAbsolutePath());
            ready.add("identity", Wire.GSON.toJsonTree(coordinator.identity.device()));
            Wire.log("coordinator device " + coordinator.identity.id() + " public key " + coordinator.identity.publicKey());
            run(port, ready, coordinator::handle, () -> false);
        } else {
            exit("usage: sharedworld-core serve --repository DIR --port P | coordinator --state DIR --port P");
        }
    }

    private interface Flag {
        boolean raised();
    }

    private static void run(int port, JsonObject ready, Function<String, String> handler, Flag exitAfterReply) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ready.addProperty("port", server.getLocalPort());
        System.out.println(ready);
        System.out.flush();
        watchParent();
        while (true) {
            Socket socket = server.accept();
            Thread.ofVirtual().start(() -> {
                try (socket) {
                    socket.setSoTimeout(60_000);
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    String line;
                    try {
                        line = Wire.readLine(in, MAX_REQUEST_BYTES - 1);
                    } catch (IOException tooLong) {
                        line = ""; // answered like any other request that is not a JSON object
                    }
                    if (line != null) {
                        out.write((handler.apply(line) + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (IOException ignored) {
                    // The client went away; nothing to answer.
                }
                if (exitAfterReply.raised()) {
                    Wire.log("shutdown requested");
                    System.exit(0);
                }
            });
        }
    }

    /** Exits when the parent dies: stdin closes (SHAREDWORLD_MONITOR_STDIN=1) or its pid ends. */
    private static void watchParent() {
        if ("1".equals(System.getenv("SHAREDWORLD_MONITOR_STDIN"))) {
            Thread.ofPlatform().daemon().start(() -> {
                try {
                    while (System.in.read(new byte[256]) != -1) {
                        // Input is ignored; only its end matters.
                    }
                } catch (IOException ignored) {
                    // A broken stdin means the same as a closed one.
                }
                Wire.log("standard input closed; exiting");
                System.exit(0);
            });
        }
        String parent = System.getenv("SHAREDWORLD_PARENT_PID");
        if (parent != null && parent.matches("\\d+")) {
            ProcessHandle.of(Long.parseLong(parent)).ifPresent(handle -> handle.onExit().thenRun(() -> {
                Wire.log("parent process ended; exiting");
                System.exit(0);
            }));
        }
    }

    private static void exit(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
