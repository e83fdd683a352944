/*
 * Builds the home menu. Three large cards for singleplayer, multiplayer and shared worlds are
 * stacked under the logo, with a row of four icon buttons below them and a profile button at the
 * top right when the window is wide enough. Every widget calls the inherited navigate with a page,
 * except Quit, which stops the client. Rendering adds the logo, a version label at the bottom left
 * and a service status line coloured by the shared-world bootstrap stage.
 */
package dev.minonia.fabric.ui;

import dev.minonia.fabric.SharedWorldBootstrapStage;
import dev.minonia.fabric.SharedWorldBootstrapStatus;
import dev.minonia.fabric.MinoNiaMod;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FilaHomeScreen extends FilaScreen {
    public FilaHomeScreen(Screen exitTarget) {
        super(Component.literal("Home"), exitTarget, Page.HOME);
    }

    @Override
    protected void buildPage() {
        // Windows under 280 px tall get shorter rows and a fixed start at y=84; taller ones start
        // at a third of the height, but not above 100, so a height of 480 starts at 160.
        boolean compact = height < 280;
        // The menu stays 210 wide unless the window is narrower than 250, keeping at least 20 px
        // on each side.
        int menuWidth = Math.min(210, width - 40);
        int x = (width - menuWidth) / 2;
        int rowHeight = compact ? 27 : 34;
        int gap = 5;
        int y = compact ? 84 : Math.max(100, height / 3);

        addRenderableWidget(new FilaActionCard(x, y, menuWidth, rowHeight,
                "Singleplayer", "", FilaTheme.TEXT_SECONDARY, () -> navigate(Page.SINGLEPLAYER)).icon(FilaIcon.WORLD));
        addRenderableWidget(new FilaActionCard(x, y + rowHeight + gap, menuWidth, rowHeight,
                "Multiplayer", "", FilaTheme.TEXT_SECONDARY, () -> navigate(Page.MULTIPLAYER)).icon(FilaIcon.PEOPLE));
        addRenderableWidget(new FilaActionCard(x, y + 2 * (rowHeight + gap), menuWidth, rowHeight,
                "Shared Worlds", "", FilaTheme.ACCENT_BRIGHT, () -> navigate(Page.SHARED_WORLDS)).icon(FilaIcon.CUBE));

        // The utility row sits 4 px below the third card; four buttons share the menu width around
        // three 3 px gaps, e.g. (210-9)/4 = 50 px each, and integer division can leave up to 3 px
        // unused at the right.
        int utilityY = y + 3 * (rowHeight + gap) + 4;
        int utilityWidth = (menuWidth - 9) / 4;
        addRenderableWidget(new FilaButton(x, utilityY, utilityWidth, 30, Component.literal("Friends"),
                FilaButton.Variant.SECONDARY, false, () -> navigate(Page.FRIENDS)).icon(FilaIcon.PEOPLE));
        addRenderableWidget(new FilaButton(x + utilityWidth + 3, utilityY, utilityWidth, 30, Component.literal("Cosmetics"),
                FilaButton.Variant.SECONDARY, false, () -> navigate(Page.COSMETICS)).icon(FilaIcon.SHIRT));
        addRenderableWidget(new FilaButton(x + (utilityWidth + 3) * 2, utilityY, utilityWidth, 30, Component.literal("Settings"),
                FilaButton.Variant.SECONDARY, false, () -> navigate(Page.SETTINGS)).icon(FilaIcon.SETTINGS));
        addRenderableWidget(new FilaButton(x + (utilityWidth + 3) * 3, utilityY, utilityWidth, 30, Component.literal("Quit"),
                FilaButton.Variant.SECONDARY, false, minecraft::stop).icon(FilaIcon.POWER));

        if (width >= 260) {
            addRenderableWidget(new FilaButton(width - 92, 10, 82, 24, Component.literal(minecraft.getUser().getName()),
                    FilaButton.Variant.SECONDARY, true, () -> navigate(Page.PROFILE)).playerHead());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int center = width / 2;
        int logoWidth = Math.min(164, width - 70);
        int logoY = height < 280 ? 26 : 30;
        FilaVisuals.logo(graphics, center - logoWidth / 2, logoY, logoWidth);

        SharedWorldBootstrapStatus bootstrap = MinoNiaMod.bootstrapStatus();
        // The dot is green when READY, red when FAILED and the warning colour for any other stage,
        // while the text reads "Services offline" for every stage except READY.
        int color = bootstrap.stage() == SharedWorldBootstrapStage.READY ? FilaTheme.SUCCESS
                : bootstrap.stage() == SharedWorldBootstrapStage.FAILED ? FilaTheme.DANGER : FilaTheme.WARNING;
        String serviceText = bootstrap.stage() == SharedWorldBootstrapStage.READY ? "FilaMC connected" : "Services offline";
        // The status box is at most 108 px or a third of the width, placed 10 px from the right
        // edge; the text starts 9 px after the dot and is clipped to the remaining space.
        int serviceWidth = Math.min(108, width / 3);
        int serviceX = width - serviceWidth - 10;
        FilaTheme.statusDot(graphics, serviceX, height - 13, color);
        FilaTheme.text(graphics, font, FilaTheme.clipped(font, serviceText, serviceWidth - 9), serviceX + 9, height - 15, FilaTheme.TEXT_SECONDARY, false);
        FilaTheme.text(graphics, font, "FilaMC 26.2", 10, height - 15, FilaTheme.TEXT_SECONDARY, false);
    }
}
