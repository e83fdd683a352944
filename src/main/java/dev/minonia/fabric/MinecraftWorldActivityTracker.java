/*
 * Keeps a concurrent set of absolute, normalized world paths. markActive and markClosed add and
 * remove entries, and isWorldActive answers the closure check used by FabricMinoNiaService.
 * Normalizing on every call lets forms such as saves/a/../b match saves/b.
 */
package dev.minonia.fabric;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe record of local Minecraft worlds that are currently open. */
public final class MinecraftWorldActivityTracker implements WorldActivityGuard {
    private final Set<Path> activeWorlds = ConcurrentHashMap.newKeySet();

    public void markActive(Path worldDirectory) {
        activeWorlds.add(normalize(worldDirectory));
    }

    public void markClosed(Path worldDirectory) {
        activeWorlds.remove(normalize(worldDirectory));
    }

    @Override
    public boolean isWorldActive(Path worldDirectory) {
        return activeWorlds.contains(normalize(worldDirectory));
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }
}
