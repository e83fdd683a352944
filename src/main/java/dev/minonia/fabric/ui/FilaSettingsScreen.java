package dev.minonia.fabric.ui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/**
 * The Settings page. Home replaces the title screen, so this page is the way to Minecraft's own
 * options.
 */
public final class FilaSettingsScreen extends FilaScreen {
    public FilaSettingsScreen(Screen exitTarget) {
        super(Component.literal(Page.SETTINGS.label), exitTarget, Page.SETTINGS);
    }

    @Override
    protected void buildPage() {
        addRenderableWidget(FilaButton.primary(contentX(), PAGE_TOP, Math.min(200, contentWidth()),
                Component.literal("Minecraft options"), () -> minecraft.setScreenAndShow(
                        new OptionsScreen(this, minecraft.options))));
    }
}
