// Stand-in for Minecraft's TitleScreen, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // Four buttons only; Minecraft's title screen also has Realms, language and accessibility
        // buttons.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"),
                ignored -> minecraft.setScreen(new SelectWorldScreen(this))).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"),
                ignored -> minecraft.setScreen(new JoinMultiplayerScreen(this))).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."),
                ignored -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(x, y + 60, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"),
                ignored -> minecraft.stop()).bounds(x + 102, y + 60, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Plain text where Minecraft draws its logo image.
        graphics.centeredText(font, "MINECRAFT", width / 2, 30, 0xFFFFFFFF);
        graphics.text(font, "Minecraft 26.2 (stand-in)", 2, height - 10, 0xFFFFFFFF, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
