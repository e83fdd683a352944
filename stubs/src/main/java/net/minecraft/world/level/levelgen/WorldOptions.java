// Stand-in for Minecraft's WorldOptions, written for this project.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

public record WorldOptions(long seed) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(ThreadLocalRandom.current().nextLong());
    }
}
