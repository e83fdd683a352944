// Stand-in for Minecraft's WorldDimensions, written for this project.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {
}
