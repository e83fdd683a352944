// Stand-in for Minecraft's FontDescription, written for this project.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public sealed interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
