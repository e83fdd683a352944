// Stand-in for Minecraft's PlayerFaceExtractor, written for this project: the face is a plain square.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFF8D5A3B);
    }
}
