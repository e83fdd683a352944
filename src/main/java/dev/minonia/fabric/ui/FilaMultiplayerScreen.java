/*
 * Keeps the vanilla multiplayer server list as it is and only swaps its background for the themed
 * list backdrop; the parent passed in is handed straight to the vanilla screen.
 */
package dev.minonia.fabric.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

public final class FilaMultiplayerScreen extends JoinMultiplayerScreen {
    public FilaMultiplayerScreen(Screen parent) {
        super(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        FilaVisuals.listBackdrop(graphics, width, height);
    }
}
