// Stand-in for Minecraft's PlayerSkin, written for this project.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
