// Stand-in for Minecraft's LevelStorageSource, written for this project.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * A saves folder: each world is a folder BASE/ID holding a level.dat (see WorldData). While a world
 * is open its folder also holds the lock file session.lock.
 */
public final class LevelStorageSource {
    public static final String LOCK_FILE = "session.lock";
    private final Path baseDir;

    private LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir.toAbsolutePath().normalize();
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public Path getLevelPath(String levelId) {
        return baseDir.resolve(levelId);
    }

    /** A plain folder name that no file or folder in the saves folder uses yet. */
    public boolean isNewLevelIdAcceptable(String levelId) {
        return !levelId.isBlank() && !levelId.startsWith(".") && !levelId.contains("/") && !levelId.contains("\\")
                && !Files.exists(baseDir.resolve(levelId));
    }

    /** The folders in the saves folder that hold a level.dat. */
    public LevelCandidates findLevelCandidates() {
        if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
        try (Stream<Path> children = Files.list(baseDir)) {
            return new LevelCandidates(children.filter(dir -> Files.isRegularFile(dir.resolve("level.dat"))).sorted().toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Summaries of the candidates, most recently played first. */
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        return CompletableFuture.supplyAsync(() -> candidates.levels().stream()
                .map(LevelStorageSource::summary)
                .sorted(Comparator.comparingLong(LevelSummary::getLastPlayed).reversed())
                .toList());
    }

    private static LevelSummary summary(Path world) {
        String levelId = world.getFileName().toString();
        boolean locked = Files.exists(world.resolve(LOCK_FILE));
        try {
            WorldData data = WorldData.read(world);
            return new LevelSummary(levelId, data.levelName(), data.lastPlayed(), locked, false);
        } catch (IOException e) {
            return new LevelSummary(levelId, levelId, 0, locked, true);
        }
    }

    public record LevelCandidates(List<Path> levels) {
    }
}
