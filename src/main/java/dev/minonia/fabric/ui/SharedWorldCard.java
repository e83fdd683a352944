/*
 * Draws a clickable card for one shared world: a landscape thumbnail, the world's name, the owner
 * and member count, a coloured status line, and a progress bar while a synchronization is in
 * progress. The button message, built once in the constructor from the display name and status
 * label, feeds only the narration. The selected flag and the reserved width are fixed at
 * construction, so a change in selection needs a new card. Pressing the card runs the callback it
 * was given.
 */
package dev.minonia.fabric.ui;

import dev.minonia.core.model.SharedWorldView;
import dev.minonia.core.model.SynchronizationProgress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

final class SharedWorldCard extends AbstractButton {
    private final SharedWorldView world;
    /**
     * Pixels kept free on the card's right side. They shrink the text column, so other widgets can
     * sit there without overlapping the text.
     */
    private final int reservedWidth;
    private final boolean selected;
    private final Runnable action;

    SharedWorldCard(int x, int y, int width, int height, SharedWorldView world,
                    int reservedWidth, boolean selected, Runnable action) {
        super(x, y, width, height, Component.literal(
                FilaMinoNiaScreen.displayName(world) + ". "
                        + FilaMinoNiaScreen.statusLabel(world.status().state())));
        this.world = world;
        this.reservedWidth = reservedWidth;
        this.selected = selected;
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        FilaTheme.panel(graphics, getX(), getY(), getWidth(), getHeight(), selected);
        // The hover tint appears only on unselected cards. A selected card keeps its raised fill.
        if (isHoveredOrFocused() && !selected) {
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1,
                    getBottom() - 1, FilaTheme.SURFACE_HOVER_OVERLAY);
        }
        if (selected) {
            // Replaces the top hairline with the accent colour so the selected card stands out.
            graphics.horizontalLine(getX() + 1, getRight() - 2, getY(), FilaTheme.ACCENT_HOVER);
        }
        if (isHoveredOrFocused()) {
            // Drawn after the fills and the accent line, so the focus outline sits on top of both.
            graphics.outline(getX(), getY(), getWidth(), getHeight(), FilaTheme.FOCUS);
        }

        int thumbX = getX() + 5;
        int thumbY = getY() + 5;
        FilaVisuals.cover(graphics, thumbX, thumbY, 46, 37);
        graphics.outline(thumbX, thumbY, 46, 37, FilaTheme.HAIRLINE);

        Font renderer = Minecraft.getInstance().font;
        int textX = thumbX + 53;
        // 64 covers the 5 px thumbnail margin, the 53 px offset to the text and a right margin.
        // For example, width 200 with 40 reserved leaves 96 px, and the result never drops below
        // 28.
        int textWidth = Math.max(28, getWidth() - 64 - reservedWidth);
        FilaTheme.text(graphics, renderer,
                FilaTheme.clipped(renderer, FilaMinoNiaScreen.displayName(world), textWidth), textX,
                getY() + 7, FilaTheme.TEXT, false);
        FilaTheme.text(graphics, renderer,
                FilaTheme.clipped(renderer,
                        shortOwner(world.membership().owner()) + " · "
                                + world.membership().members().size() + " members", textWidth),
                textX, getY() + 21, FilaTheme.TEXT_SECONDARY, false);
        int color = FilaMinoNiaScreen.statusColor(world.status().state());
        FilaTheme.statusDot(graphics, textX, getY() + 36, color);
        // This label is clipped 9 px narrower because it starts 9 px to the right, after the
        // status dot.
        FilaTheme.text(graphics, renderer,
                FilaTheme.clipped(renderer, FilaMinoNiaScreen.statusLabel(world.status().state()),
                        textWidth - 9),
                textX + 9, getY() + 34, color, false);
        SynchronizationProgress progress = world.status().synchronization();
        // The bar is drawn only while a transfer is known and not yet complete. It sits directly
        // under the 37 px thumbnail, which ends at y + 42.
        if (progress != null && !progress.complete()) {
            // The minimum total of 1 avoids dividing by zero. For example, 512 of 2048 bytes gives
            // 0.25, which fills 12 of 46 px.
            long total = Math.max(1L, progress.totalBytes());
            FilaTheme.progress(graphics, thumbX, getY() + 42, 46,
                    Math.min(1.0, progress.transferredBytes() / (double) total));
        }
    }

    private static String shortOwner(String owner) {
        // Keeps the first 8 UTF-16 chars; names of 8 or fewer come back unchanged.
        return owner.length() <= 8 ? owner : owner.substring(0, 8);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
