// Stand-in for Minecraft's Font, written for this project: fixed width, 6 px a character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public final class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }
}
