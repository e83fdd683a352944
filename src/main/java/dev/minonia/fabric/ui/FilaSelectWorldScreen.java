/*
 * Shows the standard singleplayer world list and replaces only its background with the Fila list
 * backdrop.
 */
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
        // Draws the backdrop at full screen size without calling super, so the vanilla background
        // is not drawn.
        FilaVisuals.listBackdrop(graphics, width, height);
    }
}
