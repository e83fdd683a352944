package dev.minonia.fabric.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

/** Vanilla singleplayer world list drawn over the Fila backdrop, like FilaMultiplayerScreen. */
public final class FilaSelectWorldScreen extends SelectWorldScreen {
    public FilaSelectWorldScreen(Screen parent) {
        super(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        FilaVisuals.background(graphics, width, height);
        graphics.fillGradient(0, 0, width, height, 0x18080A10, 0x64080A10);
        graphics.fill(8, 6, width - 8, 29, 0xB51A1D24);
        graphics.outline(8, 6, width - 16, 23, 0xAA8993A3);
    }
}
