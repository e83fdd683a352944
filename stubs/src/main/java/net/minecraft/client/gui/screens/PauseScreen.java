// Stand-in for Minecraft's PauseScreen, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu while a world is open: back to the game, or save (or disconnect) and quit to the title. */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 102;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"),
                ignored -> minecraft.setScreen(null)).bounds(x, height / 4 + 8, 204, 20).build());
        String quit = minecraft.getSingleplayerServer() != null ? "Save and Quit to Title" : "Disconnect";
        addRenderableWidget(Button.builder(Component.literal(quit), ignored -> {
            minecraft.disconnectWithSavingScreen();
            minecraft.setScreen(new TitleScreen());
        }).bounds(x, height / 4 + 120, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title.getString(), width / 2, 40, 0xFFFFFFFF);
    }
}
