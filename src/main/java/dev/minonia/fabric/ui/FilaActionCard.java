/*
 * A clickable card that draws a themed panel with a title, an optional subtitle, either a pixel
 * icon or a small colour marker, and a right-pointing chevron, and runs its action when pressed
 * while active. The constructor fixes the text, marker colour and action. The icon and selected
 * setters return the same card, so the home screen can chain them after construction. Each frame,
 * drawing reads the active, hover/focus and selected states, so clearing active greys the whole
 * card and hides the chevron.
 */
package dev.minonia.fabric.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public final class FilaActionCard extends AbstractButton {
    private final String title;
    private final String subtitle;
    private final int markerColor;
    private final Runnable action;
    private boolean selected;
    private FilaIcon icon;

    FilaActionCard icon(FilaIcon icon) {
        this.icon = icon;
        return this;
    }

    public FilaActionCard(int x, int y, int width, int height, String title, String subtitle, int markerColor, Runnable action) {
        // The narration message joins title and subtitle with ". " unless the subtitle is blank,
        // so "Singleplayer" with "" stays "Singleplayer"; subtitle must not be null because
        // isBlank is called on it.
        super(x, y, width, height, Component.literal(subtitle.isBlank() ? title : title + ". " + subtitle));
        this.title = title;
        this.subtitle = subtitle;
        this.markerColor = markerColor;
        this.action = action;
    }

    public FilaActionCard selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Checking active here means a disabled card never runs its action, even if a press
        // reaches it.
        if (active) action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean highlighted = isHoveredOrFocused();
        FilaTheme.panel(graphics, getX(), getY(), getWidth(), getHeight(), selected);
        // Selected cards skip the hover overlay because their panel already uses the selected
        // style.
        if (highlighted && !selected) {
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, FilaTheme.SURFACE_HOVER_OVERLAY);
        }

        // Without a subtitle the 3-pixel marker is centred vertically (half the height minus 2);
        // with one it lines up with the title at y+9.
        int markerY = subtitle.isBlank() ? getY() + getHeight() / 2 - 2 : getY() + 9;
        if (icon != null) {
            // The icon is centred vertically: on a 34-pixel card it sits (34-12)/2 = 11 pixels
            // down.
            icon.draw(graphics, getX() + 12, getY() + (getHeight() - FilaIcon.SIZE) / 2,
                    active ? FilaTheme.TEXT_SECONDARY : FilaTheme.DISABLED);
        } else {
            graphics.fill(getX() + 10, markerY, getX() + 13, markerY + 3, active ? markerColor : FilaTheme.DISABLED);
        }
        if (selected) graphics.horizontalLine(getX() + 1, getRight() - 2, getY(), FilaTheme.ACCENT_HOVER);
        if (highlighted && active) graphics.outline(getX(), getY(), getWidth(), getHeight(), FilaTheme.FOCUS);

        Font font = Minecraft.getInstance().font;
        // Text starts 36 px in beside an icon, otherwise 18 on cards narrower than 140 px and 24
        // on wider ones; clipping takes off the same inset plus 18 px for the chevron.
        int textInset = icon != null ? 36 : getWidth() < 140 ? 18 : 24;
        int textX = getX() + textInset;
        // A lone title is centred vertically; with a subtitle the title sits at y+7 and the
        // subtitle at y+22.
        int titleY = subtitle.isBlank() ? getY() + (getHeight() - font.lineHeight) / 2 : getY() + 7;
        FilaTheme.text(graphics, font,
                FilaTheme.uiText(FilaTheme.uiClipped(font, title, getWidth() - textInset - 18)),
                textX, titleY, active ? FilaTheme.TEXT : FilaTheme.DISABLED, false);
        if (!subtitle.isBlank()) {
            FilaTheme.text(graphics, font,
                    FilaTheme.uiText(FilaTheme.uiClipped(font, subtitle, getWidth() - textInset - 18)),
                    textX, getY() + 22, active ? FilaTheme.TEXT_SECONDARY : FilaTheme.DISABLED, false);
        }

        if (active) {
            int arrowX = getRight() - 11;
            int arrowY = getY() + getHeight() / 2;
            int color = highlighted ? FilaTheme.TEXT : FilaTheme.TEXT_MUTED;
            // Each pass fills one pixel on the upper and lower diagonals, stepping right and
            // toward arrowY, so three passes form a chevron pointing right.
            for (int i = 0; i < 3; i++) {
                graphics.fill(arrowX + i, arrowY - 3 + i, arrowX + i + 1, arrowY - 2 + i, color);
                graphics.fill(arrowX + i, arrowY + 2 - i, arrowX + i + 1, arrowY + 3 - i, color);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
