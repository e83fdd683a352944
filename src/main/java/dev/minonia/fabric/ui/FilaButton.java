/*
 * A themed push button in five variants that runs its action only while active. Each frame it
 * picks a fill and text colour in priority order: selected first, then disabled, then by variant.
 * The outline, navigation underline, primary top edge, icon and label all draw from that pair.
 * Icon and player-head modes are switched on through chained methods: an icon moves the label to
 * the bottom, and the head pushes a left-aligned label to the right. primary and secondary build
 * standard 22-pixel-high buttons.
 */
package dev.minonia.fabric.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public final class FilaButton extends AbstractButton {
    public enum Variant { PRIMARY, SECONDARY, QUIET, DANGER, NAVIGATION }

    private final Runnable action;
    private final Variant variant;
    private final boolean alignLeft;
    private boolean selected;
    private FilaIcon icon;
    private boolean playerHead;

    FilaButton icon(FilaIcon icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Also sets the current message as a tooltip, which shows the full name when the label beside
     * the head is clipped.
     */
    FilaButton playerHead() {
        this.playerHead = true;
        setTooltip(Tooltip.create(getMessage()));
        return this;
    }

    public FilaButton(int x, int y, int width, int height, Component label,
                      Variant variant, boolean alignLeft, Runnable action) {
        super(x, y, width, height, label);
        this.action = action;
        this.variant = variant;
        this.alignLeft = alignLeft;
    }

    public static FilaButton primary(int x, int y, int width, Component label, Runnable action) {
        return new FilaButton(x, y, width, 22, label, Variant.PRIMARY, false, action);
    }

    public static FilaButton secondary(int x, int y, int width, Component label, Runnable action) {
        return new FilaButton(x, y, width, 22, label, Variant.SECONDARY, false, action);
    }

    public FilaButton selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (active) action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean highlighted = isHoveredOrFocused();
        int fill;
        int text;
        // Selected wins over disabled, so a header tab that is both selected and inactive still
        // draws in selected colours.
        if (selected) {
            fill = FilaTheme.SURFACE_SELECTED;
            text = FilaTheme.TEXT;
        } else if (!active) {
            fill = FilaTheme.SURFACE_DISABLED;
            text = FilaTheme.DISABLED;
        } else if (variant == Variant.PRIMARY) {
            fill = highlighted ? FilaTheme.ACCENT_HOVER : FilaTheme.ACCENT;
            text = FilaTheme.TEXT;
        } else if (variant == Variant.DANGER) {
            fill = highlighted ? 0xFFE96E68 : 0xFFD85652;
            text = FilaTheme.TEXT;
        } else if (variant == Variant.QUIET || variant == Variant.NAVIGATION) {
            // When idle, quiet and navigation buttons use a fill whose alpha byte is zero, so only
            // hovering gives them a visible panel.
            fill = highlighted ? 0xD123354C : 0x001A232D;
            text = highlighted ? FilaTheme.TEXT : FilaTheme.TEXT_SECONDARY;
        } else {
            fill = highlighted ? FilaTheme.SURFACE_HOVER : FilaTheme.SURFACE;
            text = FilaTheme.TEXT;
        }
        // The top byte of the ARGB value is alpha; a zero-alpha fill skips the panel entirely,
        // leaving only the text.
        if ((fill >>> 24) != 0) FilaTheme.panelFlat(graphics, getX(), getY(), getWidth(), getHeight(), fill);
        if (highlighted && active) graphics.outline(getX(), getY(), getWidth(), getHeight(), FilaTheme.FOCUS);
        // Navigation buttons get a 2-pixel accent underline, inset 5 px from each side, while
        // focused or selected.
        if (variant == Variant.NAVIGATION && (isFocused() || selected)) {
            graphics.fill(getX() + 5, getBottom() - 2, getRight() - 5, getBottom(), FilaTheme.ACCENT_BRIGHT);
        }
        if (variant == Variant.PRIMARY && active) {
            graphics.horizontalLine(getX() + 1, getRight() - 2, getY(), highlighted ? FilaTheme.FOCUS : FilaTheme.ACCENT_HOVER);
        }

        Font font = Minecraft.getInstance().font;
        int textY = getY() + (getHeight() - font.lineHeight) / 2;
        // With a player head, a left-aligned label starts 29 px in: a 5 px margin, the 17 px head
        // and a 7 px gap.
        int inset = playerHead ? 29 : 8;
        if (playerHead) {
            // The head is centred vertically; on a 22-pixel button it sits (22-17)/2 = 2 px down.
            FilaVisuals.head(graphics, getX() + 5, getY() + (getHeight() - 17) / 2, 17);
        }
        if (icon != null) {
            // The icon is centred near the top and the label moves to 13 px above the bottom; on
            // the home screen's 30-pixel buttons the icon covers y+3 to y+15 and the text starts
            // at y+17.
            icon.draw(graphics, getX() + (getWidth() - FilaIcon.SIZE) / 2, getY() + 3, text);
            textY = getBottom() - 13;
        }
        // Left-aligned labels lose the inset plus 5 px of width before clipping, centred labels
        // only 4 px.
        Component label = FilaTheme.uiText(FilaTheme.uiClipped(font, getMessage().getString(),
                getWidth() - (alignLeft ? inset + 5 : 4)));
        if (alignLeft) {
            FilaTheme.text(graphics, font, label, getX() + inset, textY, text, false);
        } else {
            // Centring uses the width of the clipped label, not the full message.
            FilaTheme.text(graphics, font, label, getX() + (getWidth() - font.width(label)) / 2, textY, text, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
