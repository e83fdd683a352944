/*
 * Six 12x12 single-colour pictograms, each written as rows of '0' and '1' characters, painted one
 * pixel at a time in a colour the caller chooses. Buttons and action cards keep one icon and call
 * draw with their own position and current text colour, so an icon greys out together with its
 * label.
 */
package dev.minonia.fabric.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Tiny programmatic UI mark; 1 means fill this pixel in the supplied colour. */
enum FilaIcon {
    WORLD(
            "000011110000",
            "001100001100",
            "010010010010",
            "010010010010",
            "100010010001",
            "111111111111",
            "100010010001",
            "100010010001",
            "010010010010",
            "010010010010",
            "001100001100",
            "000011110000"
    ),
    PEOPLE(
            "001100001100",
            "010010010010",
            "010010010010",
            "001100001100",
            "000000000000",
            "001100001100",
            "011110011110",
            "100001100001",
            "100001100001",
            "100001100001",
            "100001100001",
            "111111111111"
    ),
    CUBE(
            "000001100000",
            "000110011000",
            "011000000110",
            "100000000001",
            "110000000011",
            "101100001101",
            "100011110001",
            "100001100001",
            "010001100010",
            "001001100100",
            "000101101000",
            "000011110000"
    ),
    SHIRT(
            "001100001100",
            "010010010010",
            "100001100001",
            "100000000001",
            "100000000001",
            "111000000111",
            "001000000100",
            "001000000100",
            "001000000100",
            "001000000100",
            "001000000100",
            "001111111100"
    ),
    SETTINGS(
            "000011110000",
            "000010010000",
            "011110011110",
            "010000000010",
            "110001100011",
            "100010010001",
            "100010010001",
            "110001100011",
            "010000000010",
            "011110011110",
            "000010010000",
            "000011110000"
    ),
    POWER(
            "000001100000",
            "000001100000",
            "001001100100",
            "010001100010",
            "100001100001",
            "100001100001",
            "100000000001",
            "100000000001",
            "010000000010",
            "010000000010",
            "001100001100",
            "000011110000"
    );

    /**
     * Callers centre icons using this value; every glyph here has 12 rows of 12 characters to
     * match it.
     */
    static final int SIZE = 12;

    private final String[] pixels;

    /**
     * The rows run from top to bottom, one string per row, and each character is one column.
     */
    FilaIcon(String... pixels) {
        this.pixels = pixels;
    }

    /**
     * x and y give the top-left corner; each '1' fills a 1x1 rectangle at (x+col, y+row), and any
     * other character leaves that pixel untouched so the background shows through, which means up
     * to 144 fill calls per icon.
     */
    void draw(GuiGraphicsExtractor graphics, int x, int y, int color) {
        for (int row = 0; row < pixels.length; row++) {
            for (int col = 0; col < pixels[row].length(); col++) {
                if (pixels[row].charAt(col) == '1') {
                    graphics.fill(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }
}
