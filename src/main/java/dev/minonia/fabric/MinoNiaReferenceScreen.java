/*
 * Reuses the base mod screen unchanged; the client opens it during runtime verification.
 */
package dev.minonia.fabric;

import dev.minonia.fabric.ui.FilaMinoNiaScreen;

import net.minecraft.client.gui.screens.Screen;

public final class MinoNiaReferenceScreen extends FilaMinoNiaScreen {
    public MinoNiaReferenceScreen(Screen parent) {
        super(parent);
    }
}
