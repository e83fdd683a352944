// Stand-in for Minecraft's WorldPresets, written for this project.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    /**
     * The registries argument is ignored and the result only names the normal preset, unlike
     * Minecraft, which builds the dimensions from the normal preset in those registries.
     */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        return new WorldDimensions("minecraft:normal");
    }
}
