// Stand-in for Minecraft's AbstractWidget, written for this project.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message (its label), focus and an active flag. */
public abstract class AbstractWidget {
    public boolean active = true;
    /**
     * Fixed at construction in this stub, unlike Minecraft's widget, which can be moved and
     * resized with setX, setY and setWidth.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    /**
     * Only stored here; Minecraft shows it while the widget is hovered.
     */
    private Tooltip tooltip;
    private boolean focused;
    private boolean hovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isHoveredOrFocused() {
        return hovered || focused;
    }

    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        hovered = mouseX >= x && mouseY >= y && mouseX < getRight() && mouseY < getBottom();
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);
}
