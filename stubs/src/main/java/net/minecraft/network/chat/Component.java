// Stand-in for Minecraft's Component, written for this project: plain text with a style.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    MutableComponent copy();
}
