/*
 * Holds the UI's ARGB colour tokens and static helpers that draw text in the custom "filamc:ui"
 * font, clip strings to a pixel width, and fill panels, rules, progress bars and status dots. The
 * text helpers and the clipping helper share the UI_FONT style, so clipped widths are measured in
 * the same font that later draws them. Every method draws straight onto the GuiGraphicsExtractor
 * it is given and keeps no state between calls.
 */
package dev.minonia.fabric.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/** Color tokens and drawing primitives used by the UI. */
public final class FilaTheme {
    public static final int CANVAS_VEIL_TOP = 0x18080A10;
    public static final int CANVAS_VEIL_BOTTOM = 0x64080A10;
    public static final int NAVIGATION = 0xB51A1D24;
    public static final int SURFACE = 0xCB14171D;
    public static final int SURFACE_RAISED = 0xD01B1E26;
    public static final int SURFACE_HOVER = 0xDB282E39;
    public static final int HAIRLINE = 0xAA8993A3;
    public static final int HAIRLINE_SOFT = 0x68788394;
    public static final int SURFACE_SELECTED = 0xD123354C;
    public static final int SURFACE_DISABLED = 0x90151D24;
    public static final int SURFACE_HOVER_OVERLAY = 0x241C3850;

    /**
     * The text, accent and status tokens from here down have a full top alpha byte, so they draw
     * opaque. The surface tokens above carry partial alpha so the backdrop shows through.
     */
    public static final int TEXT = 0xFFEBF3F7;
    public static final int TEXT_SECONDARY = 0xFFBCC4D0;
    public static final int TEXT_MUTED = 0xFFA3AEBE;
    public static final int ACCENT = 0xFF146BC6;
    public static final int ACCENT_HOVER = 0xFF237DE0;
    public static final int ACCENT_BRIGHT = 0xFF55A1FF;
    public static final int SUCCESS = 0xFF6CB26F;
    public static final int WARNING = 0xFFE3AD4B;
    public static final int DANGER = 0xFFE8605B;
    public static final int FOCUS = 0xFFE8FAF7;
    public static final int DISABLED = 0xFF5F6B71;
    public static final int SHADOW = 0x66000000;

    private FilaTheme() {
    }

    private static final FontDescription UI_FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("filamc", "ui"));

    /**
     * Wraps a plain string in a literal component styled with UI_FONT, so drawing and width
     * measurement use the same glyphs.
     */
    static Component uiText(String value) {
        return Component.literal(value).withStyle(style -> style.withFont(UI_FONT));
    }

    /** Draws text in the custom UI font. */
    static void text(
            GuiGraphicsExtractor graphics, Font renderer, String value, int x, int y, int color,
            boolean shadow) {
        graphics.text(renderer, uiText(value), x, y, color, shadow);
    }

    static void text(
            GuiGraphicsExtractor graphics, Font renderer, Component value, int x, int y,
            int color, boolean shadow) {
        // Restyles a copy so the component the caller passed keeps its own style. Any other style
        // on the copy stays as it was.
        graphics.text(
                renderer, value.copy().withStyle(style -> style.withFont(UI_FONT)),
                x, y, color, shadow);
    }

    /**
     * Measures in the UI font, so results match what text() draws but may differ from widths in
     * the component's own font.
     */
    static String uiClipped(Font renderer, String value, int maxWidth) {
        if (renderer.width(uiText(value)) <= maxWidth) {
            return value;
        }
        // Drops one code point at a time from the end and re-measures with the ellipsis attached.
        // For example, if "Hello" is too wide, it tries "Hello…", then "Hell…", and so on until
        // one fits.
        int end = value.length();
        while (end > 0 && renderer.width(uiText(value.substring(0, end) + "…")) > maxWidth) {
            // Stepping by code points keeps a surrogate pair from being split in half.
            end = value.offsetByCodePoints(end, -1);
        }
        // When even one code point plus the ellipsis is too wide, this returns an empty string
        // rather than a bare ellipsis.
        return end == 0 ? "" : value.substring(0, end) + "…";
    }

    /** Translucent panel with clipped corners and a one-pixel hairline border. */
    public static void panel(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            boolean highlighted) {
        // The three fills below cover the whole box except its four corner pixels, which gives the
        // clipped-corner look.
        int fill = highlighted ? SURFACE_RAISED : SURFACE;
        graphics.fill(x + 1, y, x + width - 1, y + 1, fill);
        graphics.fill(x, y + 1, x + width, y + height - 1, fill);
        graphics.fill(x + 1, y + height - 1, x + width - 1, y + height, fill);
        // The top rule is inset one pixel more than the sides. It is the only edge that brightens
        // when highlighted.
        graphics.horizontalLine(x + 2, x + width - 3, y, highlighted ? HAIRLINE : HAIRLINE_SOFT);
        graphics.verticalLine(x, y + 1, y + height - 2, HAIRLINE_SOFT);
        graphics.verticalLine(x + width - 1, y + 1, y + height - 2, HAIRLINE_SOFT);
        graphics.horizontalLine(x + 1, x + width - 2, y + height - 1, HAIRLINE_SOFT);
    }

    /**
     * Same corner-clipped shape as panel, but the caller picks the fill and every edge uses the
     * soft hairline.
     */
    public static void panelFlat(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill) {
        graphics.fill(x + 1, y, x + width - 1, y + 1, fill);
        graphics.fill(x, y + 1, x + width, y + height - 1, fill);
        graphics.fill(x + 1, y + height - 1, x + width - 1, y + height, fill);
        graphics.horizontalLine(x + 1, x + width - 2, y, HAIRLINE_SOFT);
        graphics.verticalLine(x, y + 1, y + height - 2, HAIRLINE_SOFT);
        graphics.verticalLine(x + width - 1, y + 1, y + height - 2, HAIRLINE_SOFT);
        graphics.horizontalLine(x + 1, x + width - 2, y + height - 1, HAIRLINE_SOFT);
    }

    /** One-pixel structural rule. */
    public static void divider(GuiGraphicsExtractor graphics, int x1, int x2, int y) {
        graphics.horizontalLine(x1, x2, y, HAIRLINE_SOFT);
    }

    /** Three-pixel progress bar over a darker track. */
    public static void progress(
            GuiGraphicsExtractor graphics, int x, int y, int width, double fraction) {
        // Clamps the fraction to [0, 1] and rounds to whole pixels, so width 46 at 0.25 gives 12.
        // A NaN fraction rounds to 0 and draws only the track.
        int filled = (int) Math.round(Math.max(0, Math.min(1, fraction)) * width);
        graphics.fill(x, y, x + width, y + 3, 0xCC26343B);
        // An empty bar skips the accent fill, which leaves only the dark track.
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + 3, ACCENT);
        }
    }

    /** A small rounded status mark. */
    public static void statusDot(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // A 5×3 bar and a 3×5 bar overlap into a 5×5 square with its corners left out.
        graphics.fill(x, y + 1, x + 5, y + 4, color);
        graphics.fill(x + 1, y, x + 4, y + 5, color);
    }

    /** Draws text in its own font without shadow. */
    public static void label(GuiGraphicsExtractor graphics, Font font, Component text,
                             int x, int y, int color) {
        // Unlike text(), this keeps whatever font the component already has.
        graphics.text(font, text, x, y, color, false);
    }

    /** Clips text to the given width, appending an ellipsis when shortened. */
    public static String clipped(Font font, String text, int maxWidth) {
        return uiClipped(font, text, maxWidth);
    }
}
