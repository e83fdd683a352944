// Stand-in for Minecraft's DisconnectedScreen, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Shown when a server connection ends: the reason, and a button back to the screen that connected. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to server list"),
                ignored -> minecraft.setScreen(parent)).bounds(width / 2 - 100, height / 2 + 20, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title.getString(), width / 2, 70, 0xFFAAAAAA);
        graphics.centeredText(font, reason.getString(), width / 2, 90, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
