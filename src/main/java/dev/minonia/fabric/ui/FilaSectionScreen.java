package dev.minonia.fabric.ui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Friends, Cosmetics and Profile pages: the Fila header with the page's title. */
public final class FilaSectionScreen extends FilaScreen {
    public FilaSectionScreen(Screen exitTarget, Page page) {
        super(Component.literal(page.label), exitTarget, page);
    }

    @Override
    protected void buildPage() {
    }
}
