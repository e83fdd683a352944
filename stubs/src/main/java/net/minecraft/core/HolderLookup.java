// Stand-in for Minecraft's HolderLookup, written for this project: the stand-in has no registries.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
