// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// Device-to-device traffic on loopback TCP, one JSON object a line. Every connection starts with
// a mutual Ed25519 handshake naming one world:
//   client: {"op":"hello","device":DeviceIdentity,"world_id","purpose","nonce":c}
//   server: {"identity":DeviceIdentity,"nonce":s,"signature":sign("peer-server\n"+c+"\n"+world)}
//   client: {"signature":sign("peer-client\n"+s+"\n"+world)}
//   server: {"ok":true} or {"error":{code,message}}
// Both sides check that the other is trusted for the world (PEER_NOT_TRUSTED otherwise). Then a
// peer listener answers {"op":"manifest"[,"snapshot_id"]} and {"op":"object","hash"}; a gameplay
// listener pipes raw bytes to the host's Minecraft endpoint.
package standin.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class Net {
    private static final int LINE_LIMIT = 16 * 1024 * 1024;

    private Net() {
    }

    interface Trust {
        boolean allows(String deviceId, String publicKey, String worldId);
    }

    interface Progress {
        void report(SyncProgressStage stage, long objects, long doneObjects, long bytes, long doneBytes, CoreErrorCode failure);
    }

    record Endpoint(String host, int port) {
        static Endpoint parse(String text) {
            int colon = text == null ? -1 : text.lastIndexOf(':');
            try {
                return new Endpoint(text.substring(0, colon).replace("[", "").replace("]", ""),
                        Integer.parseInt(text.substring(colon + 1)));
            } catch (RuntimeException exception) {
                throw Wire.fail(CoreErrorCode.MALFORMED_REQUEST, "Not an address:port endpoint: " + text);
            }
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    record Hello(DeviceIdentity peer, String worldId, String purpose) {
    }

    /** One socket with buffered streams and line-JSON reads and writes. */
    static final class Channel implements Closeable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;

        Channel(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        static Channel open(Endpoint endpoint) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(endpoint.host(), endpoint.port()), 5_000);
                socket.setSoTimeout(30_000);
                return new Channel(socket);
            } catch (IOException exception) {
                closeQuietly(socket);
                throw Wire.retryable(CoreErrorCode.PEER_UNAVAILABLE, "Cannot reach peer at " + endpoint + ": " + exception.getMessage());
            }
        }

        /** The next object, or null at end of stream; a peer's error object is thrown. */
        JsonObject read() throws IOException {
            String line = Wire.readLine(in, LINE_LIMIT);
            if (line == null) {
                return null;
            }
            JsonObject message = JsonParser.parseString(line).getAsJsonObject();
            if (message.has("error")) {
                throw Wire.fromError(message.getAsJsonObject("error"));
            }
            return message;
        }

        JsonObject expect() throws IOException {
            JsonObject message = read();
            if (message == null) {
                throw new IOException("peer closed the connection");
            }
            return message;
        }

        void write(Object value) throws IOException {
            Wire.writeLine(out, value);
        }

        void reject(CoreException failure) {
            try {
                write(Map.of("error", Wire.error(failure)));
            } catch (IOException ignored) {
                // The peer is gone; there is nobody left to tell.
            }
        }

        @Override
        public void close() {
            closeQuietly(socket);
        }
    }

    /** Client half of the handshake; returns the server's verified identity. */
    static DeviceIdentity connect(Channel ch, Keys.Identity self, String expectedDevice, String worldId, String purpose,
                                  Trust trust) throws IOException {
        String nonce = Wire.token();
        ch.write(Map.of("op", "hello", "device", self.device(), "world_id", worldId, "purpose", purpose, "nonce", nonce));
        JsonObject reply = ch.expect();
        DeviceIdentity server = Wire.GSON.fromJson(reply.get("identity"), DeviceIdentity.class);
        if (!Keys.bound(server) || (expectedDevice != null && !expectedDevice.equals(server.deviceId()))
                || !Keys.verify(server.publicKey(), "peer-server\n" + nonce + "\n" + worldId, reply.get("signature").getAsString())) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED,
                    "Peer did not prove the identity of device " + expectedDevice);
        }
        if (!trust.allows(server.deviceId(), server.publicKey(), worldId)) {
            throw Wire.fail(CoreErrorCode.PEER_NOT_TRUSTED, "Device " + server.deviceId() + " is not trusted for world " + worldId);
        }
        ch.write(Map.of("signature", self.sign("peer-client\n" + reply.get("nonce").getAsString() + "\n" + worldId)));
        ch.expect();
        return server;
    }

    /** Server half of the handshake; the caller answers {"ok":true} or an error. */
    static Hello accept(Channel ch, Keys.Identity self, Trust trust) throws IOException {
        JsonObject hello = ch.expect();
        DeviceIdentity client = Wire.GSON.fromJson(hello.get("device"), DeviceIdentity.class);
        String worldId = hello.get("world_id").getAsString();
        String nonce = Wire.token();
        ch.write(Map.of("identity", self.device(), "nonce", nonce,
                "signature", self.sign("peer-server\n" + hello.get("nonce").getAsString() + "\n" + worldId)));
        JsonObject proof = ch.expect();
        if (!Keys.bound(client)
                || !Keys.verify(client.publicKey(), "peer-client\n" + nonce + "\n" + worldId, proof.get("signature").getAsString())) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "Peer did not prove its device identity");
        }
        if (!trust.allows(client.deviceId(), client.publicKey(), worldId)) {
            throw Wire.fail(CoreErrorCode.PEER_NOT_TRUSTED, "Device " + client.deviceId() + " is not trusted for world " + worldId);
        }
        return new Hello(client, worldId, hello.get("purpose").getAsString());
    }

    /** Base of the two listeners: accepts on a loopback port and serves each socket on a virtual thread. */
    abstract static class Listener implements Closeable {
        final ServerSocket server;
        final Keys.Identity self;
        final Trust trust;
        final Set<Socket> open = ConcurrentHashMap.newKeySet();

        Listener(Keys.Identity self, Trust trust, String bind, int port) {
            this.self = self;
            this.trust = trust;
            try {
                server = new ServerSocket(port, 50, InetAddress.getByName(bind == null ? "127.0.0.1" : bind));
            } catch (IOException exception) {
                throw Wire.fail(CoreErrorCode.RESOURCE_LIMIT, "Cannot listen on " + bind + ":" + port + ": " + exception.getMessage());
            }
        }

        /** Called at the end of each subclass constructor, once every field is set. */
        final void start() {
            Thread.ofVirtual().start(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        open.add(socket);
                        Thread.ofVirtual().start(() -> serveSafely(socket));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }

        String address() {
            return server.getInetAddress().getHostAddress();
        }

        int port() {
            return server.getLocalPort();
        }

        private void serveSafely(Socket socket) {
            Channel ch = null;
            try {
                ch = new Channel(socket);
                serve(ch);
            } catch (CoreException failure) {
                if (ch != null) {
                    ch.reject(failure);
                }
            } catch (IOException | RuntimeException failure) {
                if (ch != null) {
                    ch.reject(Wire.fail(CoreErrorCode.MALFORMED_REQUEST, String.valueOf(failure.getMessage())));
                }
            } finally {
                open.remove(socket);
                closeQuietly(socket);
            }
        }

        abstract void serve(Channel ch) throws IOException;

        @Override
        public void close() {
            closeQuietly(server);
            open.forEach(Net::closeQuietly);
        }
    }

    /** Serves snapshot manifests and object contents to devices trusted for the world. */
    static final class PeerListener extends Listener {
        private final Repository repo;

        PeerListener(Repository repo, Trust trust, String bind, int port) {
            super(repo.device(), trust, bind, port);
            this.repo = repo;
            start();
        }

        PeerListenerInfo info() {
            return new PeerListenerInfo(address(), port());
        }

        @Override
        void serve(Channel ch) throws IOException {
            Hello hello = accept(ch, self, trust);
            ch.write(Map.of("ok", true));
            for (JsonObject request; (request = ch.read()) != null; ) {
                switch (request.get("op").getAsString()) {
                    case "manifest" -> {
                        WorldMetadata world = repo.world(hello.worldId());
                        String id = request.has("snapshot_id") ? request.get("snapshot_id").getAsString() : world.currentSnapshotId();
                        ch.write(Map.of("world", world, "manifest", repo.manifest(hello.worldId(), id)));
                    }
                    case "object" -> ch.write(Map.of("data",
                            Base64.getEncoder().encodeToString(repo.readObject(request.get("hash").getAsString()))));
                    default -> throw Wire.fail(CoreErrorCode.UNKNOWN_OPERATION, "Unknown peer request");
                }
            }
        }
    }

    /** The host's gameplay entrance: authenticated joiners are piped to the Minecraft endpoint. */
    static final class GameplayListener extends Listener {
        volatile String worldId;
        volatile InetSocketAddress target;

        GameplayListener(Keys.Identity self, Trust trust, String bind, String worldId) {
            super(self, trust, bind, 0);
            this.worldId = worldId;
            start();
        }

        GameplayPeerEndpoint endpoint() {
            return new GameplayPeerEndpoint(address(), port());
        }

        @Override
        void serve(Channel ch) throws IOException {
            Hello hello = accept(ch, self, trust);
            InetSocketAddress minecraft = target;
            if (!hello.worldId().equals(worldId) || minecraft == null) {
                throw Wire.retryable(CoreErrorCode.GAMEPLAY_UNAVAILABLE, "This host is not serving gameplay for that world");
            }
            if (hello.purpose().equals("probe")) {
                ch.write(Map.of("ok", true));
                return;
            }
            Socket game = new Socket();
            try {
                game.connect(minecraft, 5_000);
            } catch (IOException exception) {
                closeQuietly(game);
                throw Wire.retryable(CoreErrorCode.GAMEPLAY_UNAVAILABLE, "Minecraft is not listening at " + minecraft);
            }
            ch.write(Map.of("ok", true));
            ch.socket.setSoTimeout(0);
            pipe(ch.socket, ch.in, ch.out, game, game.getInputStream(), game.getOutputStream());
        }
    }

    /** A local loopback port whose every connection is carried to a host's gameplay listener. */
    static final class JoinProxy extends Listener {
        final String id = UUID.randomUUID().toString();
        private final String worldId;
        private final Endpoint remote;
        private final String hostDevice;

        JoinProxy(Keys.Identity self, Trust trust, String worldId, Endpoint remote, String hostDevice) {
            super(self, trust, "127.0.0.1", 0);
            this.worldId = worldId;
            this.remote = remote;
            this.hostDevice = hostDevice;
            start();
        }

        /** Connects and authenticates once without opening a game connection; returns the milliseconds taken. */
        static long probe(Keys.Identity self, Trust trust, String worldId, Endpoint remote, String hostDevice) throws IOException {
            long started = System.nanoTime();
            try (Channel ch = Channel.open(remote)) {
                connect(ch, self, hostDevice, worldId, "probe", trust);
            }
            return (System.nanoTime() - started) / 1_000_000;
        }

        @Override
        void serve(Channel local) throws IOException {
            local.socket.setSoTimeout(0);
            try (Channel host = Channel.open(remote)) {
                connect(host, self, hostDevice, worldId, "gameplay", trust);
                host.socket.setSoTimeout(0);
                pipe(local.socket, local.in, local.out, host.socket, host.in, host.out);
            }
        }
    }

    /** Copies both directions until each side has ended, then closes both sockets. */
    static void pipe(Socket a, InputStream aIn, OutputStream aOut, Socket b, InputStream bIn, OutputStream bOut) {
        Thread forward = Thread.ofVirtual().start(() -> copy(aIn, bOut, b));
        copy(bIn, aOut, a);
        try {
            forward.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        closeQuietly(a);
        closeQuietly(b);
    }

    private static void copy(InputStream in, OutputStream out, Socket outSocket) {
        byte[] buffer = new byte[64 * 1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            outSocket.shutdownOutput();
        } catch (IOException ended) {
            closeQuietly(outSocket);
        }
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }

    /**
     * Pulls one snapshot (null: the peer's head) of a world from a peer listener: the manifest is
     * checked against its content hash, every missing chunk is fetched and hash-verified, and on
     * commit the head moves and the working copy is restored from it.
     */
    static SynchronizationResult pull(Repository repo, Trust trust, Endpoint endpoint, String expectedDevice,
                                      String worldId, String snapshotId, Long maxObjects, Long maxBytesPerSecond,
                                      boolean commit, Progress progress) {
        progress.report(SyncProgressStage.PLANNING, 0, 0, 0, 0, null);
        try (Channel ch = Channel.open(endpoint)) {
            connect(ch, repo.device(), expectedDevice, worldId, "sync", trust);
            ch.write(snapshotId == null ? Map.of("op", "manifest") : Map.of("op", "manifest", "snapshot_id", snapshotId));
            JsonObject reply = ch.expect();
            SnapshotManifest manifest = Wire.GSON.fromJson(reply.get("manifest"), SnapshotManifest.class);
            WorldMetadata remote = Wire.GSON.fromJson(reply.get("world"), WorldMetadata.class);
            Repository.checkManifest(manifest, worldId);
            if (snapshotId != null && !snapshotId.equals(manifest.snapshotId())) {
                throw Wire.fail(CoreErrorCode.STALE_PEER, "Peer sent another snapshot than requested");
            }
            String before = repo.findWorld(worldId).map(WorldMetadata::currentSnapshotId).orElse(null);
            Map<String, Long> chunks = new LinkedHashMap<>();
            manifest.files().forEach(file -> file.chunks().forEach(chunk -> chunks.put(chunk.hash(), chunk.size())));
            long totalBytes = chunks.values().stream().mapToLong(Long::longValue).sum();
            JsonObject relationship = new JsonObject();
            relationship.addProperty("previous_snapshot_id", before);
            relationship.addProperty("relation", before == null ? "initial" : before.equals(manifest.snapshotId()) ? "equal"
                    : before.equals(manifest.parentSnapshotId()) ? "fast_forward" : "replaced");
            if (manifest.snapshotId().equals(before) && repo.hasAllObjects(manifest)) {
                progress.report(SyncProgressStage.COMPLETE, chunks.size(), chunks.size(), totalBytes, totalBytes, null);
                return new SynchronizationResult(worldId, manifest.snapshotId(), "already_current", relationship,
                        new TransferStatistics(1, 0, chunks.size(), 0));
            }
            long requested = 0;
            long reused = 0;
            long received = 0;
            long started = System.nanoTime();
            boolean partial = false;
            for (Map.Entry<String, Long> chunk : chunks.entrySet()) {
                if (repo.hasObject(chunk.getKey())) {
                    reused++;
                    continue;
                }
                if (maxObjects != null && requested >= maxObjects) {
                    partial = true;
                    break;
                }
                ch.write(Map.of("op", "object", "hash", chunk.getKey()));
                byte[] data = Base64.getDecoder().decode(ch.expect().get("data").getAsString());
                repo.putObject(chunk.getKey(), data);
                requested++;
                received += data.length;
                progress.report(SyncProgressStage.TRANSFERRING, chunks.size(), requested + reused, totalBytes, received, null);
                throttle(received, started, maxBytesPerSecond);
            }
            TransferStatistics statistics = new TransferStatistics(1, requested, reused, received);
            if (partial) {
                progress.report(SyncProgressStage.TRANSFERRING, chunks.size(), requested + reused, totalBytes, received, null);
                return new SynchronizationResult(worldId, manifest.snapshotId(), "partial", relationship, statistics);
            }
            progress.report(SyncProgressStage.VERIFYING, chunks.size(), chunks.size(), totalBytes, received, null);
            if (!repo.hasAllObjects(manifest)) {
                throw Wire.fail(CoreErrorCode.TRANSFER_INCOMPLETE, "Snapshot objects are still missing after transfer");
            }
            if (commit) {
                progress.report(SyncProgressStage.COMMITTING, chunks.size(), chunks.size(), totalBytes, received, null);
                repo.commitPulled(remote, manifest);
            }
            progress.report(SyncProgressStage.COMPLETE, chunks.size(), chunks.size(), totalBytes, totalBytes, null);
            return new SynchronizationResult(worldId, manifest.snapshotId(), commit ? "complete" : "verified", relationship, statistics);
        } catch (CoreException failure) {
            progress.report(SyncProgressStage.FAILED, 0, 0, 0, 0, failure.code());
            throw failure;
        } catch (IOException | RuntimeException failure) {
            progress.report(SyncProgressStage.FAILED, 0, 0, 0, 0, CoreErrorCode.TRANSFER_INCOMPLETE);
            throw Wire.retryable(CoreErrorCode.TRANSFER_INCOMPLETE, "Transfer from " + endpoint + " failed: " + failure.getMessage());
        }
    }

    private static void throttle(long bytes, long startedNanos, Long bytesPerSecond) {
        if (bytesPerSecond == null) {
            return;
        }
        long dueMillis = bytes * 1000 / bytesPerSecond - (System.nanoTime() - startedNanos) / 1_000_000;
        if (dueMillis > 0) {
            try {
                Thread.sleep(dueMillis);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
