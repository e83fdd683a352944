// Stand-in for Minecraft's WorldOpenFlows, written for this project.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

/**
 * Opens a save, or creates one, in a new integrated server; the client enters the world once the
 * server is ready (a tick or two later). Failures are thrown, not shown on an error screen.
 */
public final class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** The stand-in has no loading screen to cancel, so onCancel is never run. */
    public void openWorld(String levelId, Runnable onCancel) {
        Path world = levelSource.getLevelPath(levelId);
        try {
            minecraft.startIntegratedServer(world, WorldData.read(world));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open world " + levelId + ": " + e.getMessage(), e);
        }
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        if (!levelSource.isNewLevelIdAcceptable(levelId)) {
            throw new IllegalArgumentException("A world folder named " + levelId + " exists or the name is invalid");
        }
        dimensions.apply(new HolderLookup.Provider() { });
        Path world = levelSource.getLevelPath(levelId);
        WorldData data = WorldData.create(settings.levelName(), settings.gameType(), options.seed(), settings.allowCommands());
        try {
            Files.createDirectories(world);
            data.write(world);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create world " + levelId + ": " + e.getMessage(), e);
        }
        minecraft.startIntegratedServer(world, data);
    }
}
