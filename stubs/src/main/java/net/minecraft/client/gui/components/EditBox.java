// Stand-in for Minecraft's EditBox, written for this project: a text field that holds its value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // The responder is not told of this cut here, while Minecraft's EditBox passes the
        // shortened value to it.
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public String getValue() {
        return value;
    }

    /** Cut to the maximum length; the responder, if any, hears the new value. */
    public void setValue(String text) {
        // No filter here; Minecraft's EditBox drops a text its filter rejects.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        String shown = !value.isEmpty() ? value : hint != null ? hint.getString() : "";
        if (!shown.isEmpty()) {
            graphics.text(font, shown, getX() + 4, getY() + (getHeight() - 8) / 2,
                    value.isEmpty() ? 0xFF707070 : 0xFFE0E0E0, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(getMessage());
    }
}
