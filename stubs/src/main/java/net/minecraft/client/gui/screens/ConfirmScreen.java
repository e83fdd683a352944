// Stand-in for Minecraft's ConfirmScreen, written for this project.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A question with Yes and No; Esc counts as No. */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        // Literal labels here, where Minecraft uses its translated Yes and No texts.
        addRenderableWidget(Button.builder(Component.literal("Yes"), ignored -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), ignored -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title.getString(), width / 2, 70, 0xFFFFFFFF);
        graphics.textWithWordWrap(font, message, width / 2 - 150, 90, 300, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
