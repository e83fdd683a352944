// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// The repository on disk: REPO/device.json, account.json, trust.json, objects/<hash> (SHA-256
// addressed chunks) and worlds/<id>/{world.json, working/, snapshots/<id>.json}.
package standin.core;

import com.google.gson.reflect.TypeToken;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.model.*;

import java.io.*;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

final class Repository {
    static final int CHUNK = 256 * 1024;
    private static final Type TRUST = new TypeToken<Map<String, TrustedPeer>>() { }.getType();

    final Path root;
    private volatile Keys.Identity device;
    private volatile Keys.Identity account;
    private final Map<String, TrustedPeer> trust = new TreeMap<>();

    Repository(Path root) {
        this.root = root.toAbsolutePath().normalize();
        device = Wire.readFile(this.root.resolve("device.json"), Keys.Identity.class);
        account = Wire.readFile(this.root.resolve("account.json"), Keys.Identity.class);
        Map<String, TrustedPeer> saved = Wire.readFile(this.root.resolve("trust.json"), TRUST);
        if (saved != null) {
            trust.putAll(saved);
        }
    }

    // ---- repository and identities

    synchronized RepositoryMetadata initialize() {
        Path file = root.resolve("repository.json");
        RepositoryMetadata metadata = Wire.readFile(file, RepositoryMetadata.class);
        if (metadata == null) {
            metadata = new RepositoryMetadata(1, UUID.randomUUID().toString(), Wire.now());
            Wire.writeFile(file, metadata);
        }
        try {
            Files.createDirectories(root.resolve("worlds"));
            Files.createDirectories(root.resolve("objects"));
        } catch (IOException exception) {
            throw Wire.fail(CoreErrorCode.REPOSITORY_ERROR, "Cannot create the repository: " + exception.getMessage());
        }
        if (device == null) {
            device = Keys.Identity.create(null);
            Wire.writeFile(root.resolve("device.json"), device);
            Wire.log("created device identity " + device.id());
        }
        return metadata;
    }

    boolean initialized() {
        return device != null;
    }

    Keys.Identity device() {
        Keys.Identity value = device;
        if (value == null) {
            throw Wire.fail(CoreErrorCode.REPOSITORY_ERROR, "The repository is not initialized");
        }
        return value;
    }

    synchronized AccountIdentity initializeAccount(String displayName) {
        device();
        if (account == null) {
            String name = displayName == null ? "" : displayName.strip();
            if (name.isEmpty() || name.length() > 64) {
                throw Wire.fail(CoreErrorCode.MALFORMED_REQUEST, "Display name must be 1-64 characters");
            }
            account = Keys.Identity.create(name);
            Wire.writeFile(root.resolve("account.json"), account);
        }
        return accountIdentity();
    }

    Keys.Identity account() {
        Keys.Identity value = account;
        if (value == null) {
            throw Wire.fail(CoreErrorCode.IDENTITY_NOT_FOUND, "No account identity has been initialized");
        }
        return value;
    }

    AccountIdentity accountIdentity() {
        Keys.Identity value = account();
        return new AccountIdentity(1, value.id(), value.publicKey(), value.displayName(), value.createdAt());
    }

    // ---- worlds

    Path worldDir(String worldId) {
        try {
            if (UUID.fromString(worldId).toString().equals(worldId)) {
                return root.resolve("worlds").resolve(worldId);
            }
        } catch (RuntimeException ignored) {
            // Falls through: only canonical UUIDs name worlds, so no id can leave the folder.
        }
        throw Wire.fail(CoreErrorCode.WORLD_NOT_FOUND, "No world " + worldId);
    }

    Path working(String worldId) {
        return worldDir(worldId).resolve("working");
    }

    Optional<WorldMetadata> findWorld(String worldId) {
        return Optional.ofNullable(Wire.readFile(worldDir(worldId).resolve("world.json"), WorldMetadata.class));
    }

    WorldMetadata world(String worldId) {
        return findWorld(worldId).orElseThrow(() -> Wire.fail(CoreErrorCode.WORLD_NOT_FOUND, "No world " + worldId));
    }

    List<WorldMetadata> worlds() {
        try (Stream<Path> dirs = Files.list(root.resolve("worlds"))) {
            return dirs.map(dir -> dir.resolve("world.json")).filter(Files::isRegularFile)
                    .map(file -> Wire.<WorldMetadata>readFile(file, WorldMetadata.class))
                    .sorted(Comparator.comparing(WorldMetadata::createdAt)).toList();
        } catch (IOException exception) {
            return List.of();
        }
    }

    void save(WorldMetadata world) {
        Wire.writeFile(worldDir(world.worldId()).resolve("world.json"), world);
    }

    synchronized WorldMetadata rename(String worldId, String name) {
        WorldMetadata w = world(worldId);
        save(copy(w, checkName(name), w.currentSnapshotId(), w.sessionEpoch()));
        return world(worldId);
    }

    /** The world with a new name, head and epoch, touched now. */
    private WorldMetadata copy(WorldMetadata w, String name, String head, long epoch) {
        return new WorldMetadata(w.schemaVersion(), w.worldId(), name, w.createdAt(), Wire.now(), w.initialOwner(),
                w.currentOwner(), working(w.worldId()).toString(), head, epoch, w.membershipRevision(), w.environment(),
                w.sourceFingerprint(), w.conversion());
    }

    /** Copies a closed save into a new world's working copy and takes its first snapshot. */
    synchronized WorldMetadata importWorld(String name, String owner, Path source, boolean sourceClosed,
                                           GameEnvironment environment, boolean conversion) {
        checkName(name);
        if (!Files.isDirectory(source) || !Files.isRegularFile(source.resolve("level.dat"))) {
            throw Wire.fail(CoreErrorCode.INVALID_WORLD, source + " is not a Minecraft save (no level.dat)");
        }
        if (!sourceClosed || isOpen(source)) {
            throw Wire.fail(CoreErrorCode.CONVERSION_UNSAFE, "The world is still open in Minecraft");
        }
        String worldId = UUID.randomUUID().toString();
        Path working = working(worldId);
        copyTree(source, working);
        SnapshotManifest first = build(worldId, working, null, 0, true);
        storeManifest(first);
        String now = Wire.now();
        WorldMetadata world = new WorldMetadata(1, worldId, name.strip(), now, now, owner, owner, working.toString(),
                first.snapshotId(), 0, 0, environment, first.treeHash(),
                conversion ? new ConversionRecord(first.treeHash(), source.toString(), null, null) : null);
        save(world);
        Wire.log("imported " + source + " as world " + worldId + " snapshot " + first.snapshotId());
        return world;
    }

    private static String checkName(String name) {
        if (name == null || name.isBlank() || name.strip().length() > 64) {
            throw Wire.fail(CoreErrorCode.MALFORMED_REQUEST, "World name must be 1-64 characters");
        }
        return name.strip();
    }

    /** Minecraft holds a lock on session.lock while a world is open. */
    private static boolean isOpen(Path save) {
        Path lock = save.resolve("session.lock");
        if (!Files.exists(lock)) {
            return false;
        }
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE)) {
            FileLock held = channel.tryLock();
            if (held == null) {
                return true;
            }
            held.release();
            return false;
        } catch (OverlappingFileLockException exception) {
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    // ---- snapshots

    /** Snapshots the working copy; unchanged content at the same epoch returns the head itself. */
    synchronized SnapshotManifest snapshot(String worldId, long epoch) {
        WorldMetadata w = world(worldId);
        long sessionEpoch = Math.max(epoch, w.sessionEpoch());
        SnapshotManifest head = w.currentSnapshotId() == null ? null : manifest(worldId, w.currentSnapshotId());
        SnapshotManifest next = build(worldId, working(worldId), w.currentSnapshotId(), sessionEpoch, true);
        if (head != null && head.treeHash().equals(next.treeHash()) && head.sessionEpoch() == sessionEpoch) {
            return head;
        }
        storeManifest(next);
        setHead(w, next);
        return next;
    }

    private void setHead(WorldMetadata w, SnapshotManifest head) {
        save(copy(w, w.displayName(), head.snapshotId(), Math.max(w.sessionEpoch(), head.sessionEpoch())));
    }

    SnapshotManifest build(String worldId, Path dir, String parent, long epoch, boolean store) {
        List<String> directories = new ArrayList<>();
        List<FileEntry> files = new ArrayList<>();
        long total = 0;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : walk.sorted().toList()) {
                String relative = dir.relativize(path).toString().replace('\\', '/');
                if (path.equals(dir)) {
                    continue;
                }
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    directories.add(relative);
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    FileEntry entry = chunkFile(path, relative, store);
                    files.add(entry);
                    total += entry.size();
                }
            }
        } catch (IOException exception) {
            throw Wire.fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot read " + dir + ": " + exception.getMessage());
        }
        String tree = treeHash(directories, files);
        return new SnapshotManifest(1, snapshotId(worldId, parent, epoch, tree), worldId, parent, Wire.now(), epoch,
                directories, files, total, tree);
    }

    private FileEntry chunkFile(Path file, String relative, boolean store) throws IOException {
        List<ChunkRef> chunks = new ArrayList<>();
        long size = 0;
        try (InputStream in = Files.newInputStream(file)) {
            byte[] data;
            while ((data = in.readNBytes(CHUNK)).length > 0) {
                String hash = Wire.sha256(data);
                if (store) {
                    putObject(hash, data);
                }
                chunks.add(new ChunkRef(hash, data.length));
                size += data.length;
            }
        }
        return new FileEntry(relative, size, chunks);
    }

    static String treeHash(List<String> directories, List<FileEntry> files) {
        StringBuilder text = new StringBuilder();
        directories.forEach(dir -> text.append("d ").append(dir).append('\n'));
        for (FileEntry file : files) {
            text.append("f ").append(file.path()).append(' ').append(file.size());
            file.chunks().forEach(chunk -> text.append(' ').append(chunk.hash()).append(':').append(chunk.size()));
            text.append('\n');
        }
        return Wire.sha256(text.toString());
    }

    static String snapshotId(String worldId, String parent, long epoch, String treeHash) {
        return Wire.sha256("sharedworld-snapshot\n" + worldId + "\n" + parent + "\n" + epoch + "\n" + treeHash);
    }

    /** Checks that a manifest (possibly from a peer) is self-consistent and its paths stay inside. */
    static void checkManifest(SnapshotManifest m, String worldId) {
        if (m == null || !worldId.equals(m.worldId()) || m.files() == null || m.directories() == null) {
            throw Wire.fail(CoreErrorCode.SNAPSHOT_CORRUPTION, "Snapshot manifest is missing or for another world");
        }
        long total = 0;
        for (FileEntry file : m.files()) {
            checkPath(file.path());
            long sum = file.chunks().stream().mapToLong(ChunkRef::size).sum();
            if (sum != file.size()) {
                throw Wire.fail(CoreErrorCode.SNAPSHOT_CORRUPTION, "Chunk sizes of " + file.path() + " do not add up");
            }
            total += sum;
        }
        m.directories().forEach(Repository::checkPath);
        String tree = treeHash(m.directories(), m.files());
        if (total != m.totalBytes() || !tree.equals(m.treeHash())
                || !snapshotId(worldId, m.parentSnapshotId(), m.sessionEpoch(), tree).equals(m.snapshotId())) {
            throw Wire.fail(CoreErrorCode.SNAPSHOT_CORRUPTION, "Snapshot " + m.snapshotId() + " does not match its content");
        }
    }

    private static void checkPath(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\")
                || Stream.of(path.split("/")).anyMatch(part -> part.isEmpty() || part.equals("..") || part.equals("."))) {
            throw Wire.fail(CoreErrorCode.INVALID_PATH, "Unsafe path in snapshot: " + path);
        }
    }

    void storeManifest(SnapshotManifest manifest) {
        Wire.writeFile(worldDir(manifest.worldId()).resolve("snapshots").resolve(manifest.snapshotId() + ".json"), manifest);
    }

    SnapshotManifest manifest(String worldId, String snapshotId) {
        SnapshotManifest m = snapshotId == null || !snapshotId.matches("[0-9a-f]{64}") ? null
                : Wire.readFile(worldDir(worldId).resolve("snapshots").resolve(snapshotId + ".json"), SnapshotManifest.class);
        if (m == null) {
            throw Wire.fail(CoreErrorCode.SNAPSHOT_NOT_FOUND, "No snapshot " + snapshotId + " of world " + worldId);
        }
        return m;
    }

    boolean hasAllObjects(SnapshotManifest m) {
        return m.files().stream().flatMap(f -> f.chunks().stream()).allMatch(chunk -> hasObject(chunk.hash()));
    }

    /** Re-hashes every chunk of the snapshot from the object store. */
    SnapshotVerification verify(String worldId, String snapshotId) {
        SnapshotManifest m = manifest(worldId, snapshotId);
        boolean valid = true;
        long files = 0;
        long bytes = 0;
        try {
            checkManifest(m, worldId);
        } catch (RuntimeException corrupt) {
            valid = false;
        }
        for (FileEntry file : m.files()) {
            boolean fileValid = true;
            for (ChunkRef chunk : file.chunks()) {
                try {
                    byte[] data = readObject(chunk.hash());
                    fileValid &= data.length == chunk.size();
                    bytes += data.length;
                } catch (RuntimeException missingOrCorrupt) {
                    fileValid = false;
                }
            }
            valid &= fileValid;
            files += fileValid ? 1 : 0;
        }
        return new SnapshotVerification(snapshotId, valid, files, bytes);
    }

    /** Writes the snapshot into destination (default: the working copy), replacing what was there. */
    synchronized Path restore(String worldId, String snapshotId, Path destination) {
        SnapshotManifest m = manifest(worldId, snapshotId);
        checkManifest(m, worldId);
        Path target = destination == null ? working(worldId) : destination;
        if (destination != null && Files.isDirectory(destination) && !isEmpty(destination)) {
            throw Wire.fail(CoreErrorCode.DESTINATION_CONFLICT, destination + " already exists and is not empty");
        }
        Path temp = target.resolveSibling(target.getFileName() + ".restore-" + Wire.token().substring(0, 8));
        try {
            Files.createDirectories(temp);
            for (String dir : m.directories()) {
                Files.createDirectories(temp.resolve(dir));
            }
            for (FileEntry file : m.files()) {
                Path out = temp.resolve(file.path());
                Files.createDirectories(out.getParent());
                try (var stream = Files.newOutputStream(out)) {
                    for (ChunkRef chunk : file.chunks()) {
                        stream.write(readObject(chunk.hash()));
                    }
                }
            }
            deleteTree(target);
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (IOException exception) {
            deleteTree(temp);
            throw Wire.fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot restore into " + target + ": " + exception.getMessage());
        } catch (RuntimeException exception) {
            deleteTree(temp);
            throw exception;
        }
    }

    /**
     * Makes the working copy equal to a snapshot. A working copy that matches neither that snapshot
     * nor the current head holds changes no snapshot has (a session that never finished): it is
     * moved aside to worlds/ID/unpublished-TIME rather than lost.
     */
    synchronized void checkout(String worldId, String snapshotId) {
        SnapshotManifest target = manifest(worldId, snapshotId);
        Path working = working(worldId);
        if (Files.isDirectory(working)) {
            String tree = build(worldId, working, null, 0, false).treeHash();
            if (tree.equals(target.treeHash())) {
                return;
            }
            String head = findWorld(worldId).map(WorldMetadata::currentSnapshotId).orElse(null);
            if (head == null || !manifest(worldId, head).treeHash().equals(tree)) {
                Path aside = working.resolveSibling("unpublished-" + System.currentTimeMillis());
                try {
                    Files.move(working, aside, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException exception) {
                    throw Wire.fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot keep unpublished changes: " + exception.getMessage());
                }
                Wire.log("kept unpublished changes of world " + worldId + " in " + aside);
            }
        }
        restore(worldId, snapshotId, null);
    }

    /** Stores a manifest pulled from a peer, restores it as the working copy and moves the head. */
    synchronized WorldMetadata commitPulled(WorldMetadata remote, SnapshotManifest m) {
        storeManifest(m);
        checkout(m.worldId(), m.snapshotId());
        Optional<WorldMetadata> local = findWorld(m.worldId());
        if (local.isPresent()) {
            setHead(local.get(), m);
        } else {
            String now = Wire.now();
            save(new WorldMetadata(1, m.worldId(), remote == null ? "Shared world" : remote.displayName(), now, now,
                    remote == null ? null : remote.initialOwner(), remote == null ? null : remote.currentOwner(),
                    working(m.worldId()).toString(), m.snapshotId(), m.sessionEpoch(),
                    remote == null ? 0 : remote.membershipRevision(), remote == null ? null : remote.environment(),
                    remote == null ? null : remote.sourceFingerprint(), null));
        }
        return world(m.worldId());
    }

    // ---- content-addressed objects

    private Path objectPath(String hash) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw Wire.fail(CoreErrorCode.INVALID_PATH, "Not an object hash: " + hash);
        }
        return root.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
    }

    boolean hasObject(String hash) {
        return Files.isRegularFile(objectPath(hash));
    }

    byte[] readObject(String hash) {
        byte[] data;
        try {
            data = Files.readAllBytes(objectPath(hash));
        } catch (IOException exception) {
            throw Wire.fail(CoreErrorCode.REPLICA_INCOMPLETE, "Object " + hash + " is missing");
        }
        if (!Wire.sha256(data).equals(hash)) {
            throw Wire.fail(CoreErrorCode.SNAPSHOT_CORRUPTION, "Object " + hash + " is corrupt");
        }
        return data;
    }

    void putObject(String hash, byte[] data) {
        if (!Wire.sha256(data).equals(hash)) {
            throw Wire.fail(CoreErrorCode.TRANSFER_INCOMPLETE, "Received data does not match object " + hash);
        }
        Path file = objectPath(hash);
        if (Files.isRegularFile(file)) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(hash + ".tmp-" + Wire.token().substring(0, 8));
            Files.write(temp, data);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw Wire.fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot store object " + hash + ": " + exception.getMessage());
        }
    }

    // ---- trust

    /** Adds worlds (and a capability) to a trusted device; the id must be the one its key derives. */
    synchronized TrustedPeer trust(String deviceId, String publicKey, List<String> worlds, String capability) {
        if (!Keys.idOf(publicKey).equals(deviceId)) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "Device id " + deviceId + " does not match its public key");
        }
        TrustedPeer old = trust.get(deviceId);
        Set<String> allowed = new TreeSet<>(old == null ? Set.of() : old.allowedWorldIds());
        allowed.addAll(worlds);
        Set<String> capabilities = new TreeSet<>(old == null ? Set.of() : old.capabilities());
        capabilities.add(capability);
        TrustedPeer peer = new TrustedPeer(deviceId, publicKey, 1, capabilities, allowed,
                old == null ? Wire.now() : old.addedAt());
        trust.put(deviceId, peer);
        Wire.writeFile(root.resolve("trust.json"), trust);
        return peer;
    }

    synchronized void revokeWorld(String deviceId, String worldId) {
        TrustedPeer old = trust.get(deviceId);
        if (old != null) {
            Set<String> allowed = new TreeSet<>(old.allowedWorldIds());
            allowed.remove(worldId);
            trust.put(deviceId, new TrustedPeer(deviceId, old.publicKey(), old.protocolVersion(), old.capabilities(),
                    allowed, old.addedAt()));
            Wire.writeFile(root.resolve("trust.json"), trust);
        }
    }

    synchronized TrustedPeer peer(String deviceId) {
        return deviceId == null ? null : trust.get(deviceId);
    }

    synchronized boolean trusted(String deviceId, String publicKey, String worldId) {
        TrustedPeer peer = trust.get(deviceId);
        return peer != null && peer.publicKey().equals(publicKey) && peer.allowedWorldIds().contains(worldId);
    }

    synchronized List<TrustedPeer> pinnedCoordinators() {
        return trust.values().stream().filter(peer -> peer.capabilities().contains("coordinator")).toList();
    }

    // ---- files

    private static void copyTree(Path from, Path to) {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : walk.toList()) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target);
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException exception) {
            throw Wire.fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot copy " + from + ": " + exception.getMessage());
        }
    }

    private static boolean isEmpty(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.findAny().isEmpty();
        } catch (IOException exception) {
            return false;
        }
    }

    static void deleteTree(Path dir) {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException exception) {
            throw Wire.fail(CoreErrorCode.FILESYSTEM_FAILURE, "Cannot delete " + dir + ": " + exception.getMessage());
        }
    }
}
