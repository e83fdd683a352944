// Stand-in for Minecraft's MutableComponent, written for this project.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private final String text;
    private Style style;

    MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text, style);
    }

    /**
     * Bare text here; Minecraft's toString prints a debug form instead.
     */
    @Override
    public String toString() {
        return text;
    }
}
