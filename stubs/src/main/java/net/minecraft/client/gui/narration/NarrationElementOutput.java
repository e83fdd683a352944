// Stand-in for Minecraft's NarrationElementOutput, written for this project.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface NarrationElementOutput {
    void add(Component text);
}
