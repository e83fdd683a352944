/*
 * Checks that MinecraftSaveLocator, rooted at a game directory, resolves a name to the absolute
 * path of a direct child of saves only when that directory holds level.dat. A save without
 * level.dat fails as INVALID_WORLD. Climbing out of saves, a name that normalizes back to saves
 * itself, a blank name, a missing save and an absolute path all fail as INVALID_PATH.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftSaveLocatorTest {
    @TempDir
    Path game;

    @Test
    void locatesOnlyDirectSavesWithLevelDat() throws Exception {
        Files.createDirectories(game.resolve("saves/World"));
        Files.writeString(game.resolve("saves/World/level.dat"), "level");
        Files.createDirectories(game.resolve("saves/Empty"));
        Files.createDirectories(game.resolve("outside"));
        MinecraftSaveLocator locator = new MinecraftSaveLocator(game);

        assertEquals(game.resolve("saves/World").toAbsolutePath(), locator.locate("World"));
        assertEquals(CoreErrorCode.INVALID_WORLD, assertThrows(CoreException.class, () -> locator.locate("Empty")).code());
        // Each name is also the assertion message, so a failing case reports which input got
        // through.
        for (String name : new String[] {"../outside", "World/..", " ", "Missing", game.resolve("outside").toString()}) {
            assertEquals(CoreErrorCode.INVALID_PATH, assertThrows(CoreException.class, () -> locator.locate(name)).code(), name);
        }
    }
}
