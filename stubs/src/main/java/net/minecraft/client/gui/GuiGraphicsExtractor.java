// Stand-in for Minecraft's GuiGraphicsExtractor, written for this project: it records the texts drawn
// (with their positions) instead of drawing pixels; shapes and textures are ignored.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;

public final class GuiGraphicsExtractor {
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final List<DrawnText> texts = new ArrayList<>();

    /** The texts drawn so far, in drawing order. */
    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Breaks at spaces (and newlines) so that each line fits the width, one line height apart. */
    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        for (String paragraph : text.getString().split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.width(longer) > width) {
                    text(font, line, x, y, color, shadow);
                    y += font.lineHeight;
                    longer = word;
                }
                line = longer;
            }
            text(font, line, x, y, color, shadow);
            y += font.lineHeight;
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
    }

    public void verticalLine(int x, int y1, int y2, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }
}
