// Stand-in for Minecraft's Button, written for this project.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    private final OnPress pressAction;

    protected Button(int x, int y, int width, int height, Component message, OnPress pressAction) {
        super(x, y, width, height, message);
        this.pressAction = pressAction;
    }

    public static Builder builder(Component message, OnPress pressAction) {
        return new Builder(message, pressAction);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        pressAction.onPress(this);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Flat fills and a white outline stand in for the sprites Minecraft's button draws.
        graphics.fill(getX(), getY(), getRight(), getBottom(), active ? 0xFF404040 : 0xFF202020);
        if (isHoveredOrFocused() && active) graphics.outline(getX(), getY(), getWidth(), getHeight(), 0xFFFFFFFF);
        graphics.centeredText(Minecraft.getInstance().font, getMessage().getString(),
                getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress pressAction;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress pressAction) {
            this.message = message;
            this.pressAction = pressAction;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, pressAction);
        }
    }
}
