package dev.minonia.fabric;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** Resolves only direct child save directories under the game's saves folder. */
public final class MinecraftSaveLocator {
    private final Path savesRoot;

    public MinecraftSaveLocator(Path gameDirectory) {
        this.savesRoot = Objects.requireNonNull(gameDirectory, "gameDirectory")
                .toAbsolutePath().normalize().resolve("saves");
    }

    public Path locate(String saveDirectoryName) {
        if (saveDirectoryName == null || saveDirectoryName.isBlank()) {
            throw new CoreException(CoreErrorCode.INVALID_PATH, "Minecraft save directory name is required");
        }
        // Normalizing first makes names such as "../x", "a/b", "." or absolute paths land outside
        // the saves folder, and the parent check rejects them. For example, "../x" becomes
        // gameDir/x, whose parent is not saves, and a root such as "/" has no parent at all.
        Path candidate = savesRoot.resolve(saveDirectoryName).normalize();
        if (!savesRoot.equals(candidate.getParent()) || !Files.isDirectory(candidate)) {
            throw new CoreException(CoreErrorCode.INVALID_PATH, "Minecraft save path is invalid");
        }
        // A directory without a regular level.dat file is rejected as an invalid world rather than
        // an invalid path.
        Path levelDat = candidate.resolve("level.dat");
        if (!Files.isRegularFile(levelDat)) {
            throw new CoreException(CoreErrorCode.INVALID_WORLD, "Minecraft save is missing level.dat");
        }
        return candidate;
    }
}
