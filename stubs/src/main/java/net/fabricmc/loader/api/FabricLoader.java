// Stand-in for Fabric loader's FabricLoader, written for this project.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game directory given to the stand-in launcher, and its config folder. */
public final class FabricLoader {
    private static volatile FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        FabricLoader loader = instance;
        if (loader == null) throw new IllegalStateException("The Fabric loader stand-in is not initialized");
        return loader;
    }

    /** Called once by the stand-in launcher; creates GAMEDIR/config. */
    public static synchronized void initialize(Path gameDir) {
        if (instance != null) throw new IllegalStateException("The Fabric loader stand-in is already initialized");
        Path dir = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = new FabricLoader(dir);
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
