// Stand-in for Minecraft's Style, written for this project: only the font.
package net.minecraft.network.chat;

public record Style(FontDescription font) {
    public static final Style EMPTY = new Style(null);

    public Style withFont(FontDescription font) {
        return new Style(font);
    }
}
