// Stand-in for Minecraft's WorldDataConfiguration, written for this project: the enabled data packs.
package net.minecraft.world.level;

import java.util.List;

public record WorldDataConfiguration(List<String> enabledPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(List.of("vanilla"));
}
