/*
 * A one-field form that passes the typed name to the coordinator's createNew. A refusal is caught,
 * and its message is shown after the widgets are rebuilt. The Create button is active only while
 * the bootstrap stage is READY. Until then, the bootstrap message replaces the status text on
 * every frame.
 */
package dev.minonia.fabric;

import dev.minonia.fabric.ui.FilaButton;
import dev.minonia.fabric.ui.FilaScreen;
import dev.minonia.fabric.ui.FilaTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SharedWorldCreationScreen extends FilaScreen {
    private EditBox name;
    private String message = "Start a survival world and share it with friends.";

    public SharedWorldCreationScreen(Screen parent) {
        super(Component.literal("Create SharedWorld"), parent, FilaScreen.Page.SHARED_WORLDS);
    }

    @Override
    protected void buildPage() {
        int x = contentX();
        int formWidth = Math.min(300, contentWidth());
        // A rebuild (such as after a refused create) keeps the name the user typed.
        String typed = name == null ? "" : name.getValue();
        name = addRenderableWidget(new EditBox(font, x + 12, 122,
            formWidth - 24, 20, Component.literal("World name")));
        name.setHint(Component.literal("SharedWorld name"));
        // Matches the 64-character limit that requireName enforces in the coordinator.
        name.setMaxLength(64);
        name.setValue(typed);
        var create = addRenderableWidget(FilaButton.primary(x + 12, 152, formWidth - 24,
            Component.literal("Create as SharedWorld"), this::create));
        // Read once per build, so the button only becomes active after a later rebuild once the
        // bootstrap stage turns READY.
        create.active = MinoNiaMod.bootstrapStatus().stage() == SharedWorldBootstrapStage.READY;
        addRenderableWidget(new FilaButton(x + 12, 180, formWidth - 24,
            22, Component.literal("Cancel"), FilaButton.Variant.QUIET, false, this::onClose));
        setInitialFocus(name);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // The 162 px panel is drawn behind the form so the text and widgets placed from y 66 to
        // 202 sit on it.
        FilaTheme.panel(graphics, contentX(), PAGE_TOP,
            Math.min(300, contentWidth()), 162, true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int x = contentX();
        int formWidth = Math.min(300, contentWidth());
        // Overwrites the status text on every frame while the bootstrap stage is not READY, so a
        // refusal message is only visible once the stage is READY.
        if (MinoNiaMod.bootstrapStatus().stage() != SharedWorldBootstrapStage.READY) {
            message = MinoNiaMod.bootstrapStatus().message();
        }
        graphics.text(font, "New shared survival world", x + 12, 66,
            FilaTheme.TEXT, false);
        graphics.textWithWordWrap(font, Component.literal(message), x + 12, 84,
            formWidth - 24, FilaTheme.TEXT_SECONDARY, false);
        graphics.text(font, "WORLD NAME", x + 12, 110, FilaTheme.TEXT_MUTED, false);
    }

    private void create() {
        try {
            // Nothing changes here on success, because the coordinator has already started
            // creating and opening the world.
            SharedWorldConversionCoordinator.instance().createNew(minecraft, name.getValue());
        } catch (RuntimeException exception) {
            // Falls back to the exception's simple class name only when the message is null; a
            // blank message is shown as it is.
            message = exception.getMessage() == null
                ? exception.getClass().getSimpleName() : exception.getMessage();
            rebuildWidgets();
        }
    }
}
