/*
 * Shows the outcome of a Shared Worlds operation as a centred panel, with a status label and top
 * rule coloured green-or-red by `success`, the title, the wrapped detail, the optional world id
 * and, when diagnostics are on, the operation id. `buildPage` adds two buttons.
 * `extractBackground` draws the panel and `extractRenderState` draws the text over it. All three
 * recompute the same panel position, so they must stay in step. Both exits, the MinoNia button and
 * Done/close, acknowledge the conversion coordinator before leaving.
 */
package dev.minonia.fabric;

import dev.minonia.diagnostics.FilamcDiagnostics;
import dev.minonia.fabric.ui.FilaButton;
import dev.minonia.fabric.ui.FilaScreen;
import dev.minonia.fabric.ui.FilaMinoNiaScreen;
import dev.minonia.fabric.ui.FilaTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SharedWorldOperationResultScreen extends FilaScreen {
    private final boolean success;
    private final String detail;
    private final String worldId;
    private final String operationId;

    SharedWorldOperationResultScreen(Screen parent, boolean success, String title, String detail,
                                     String worldId, String operationId) {
        super(Component.literal(title), parent, Page.SHARED_WORLDS);
        this.success = success;
        this.detail = detail;
        this.worldId = worldId;
        this.operationId = operationId;
    }

    @Override
    protected void buildPage() {
        // The panel is at most 348 wide and is centred in the content area. For example, with
        // contentWidth 400 and contentX 10, x = 10 + (400 - 348) / 2 = 36.
        int panelWidth = Math.min(348, contentWidth());
        int x = contentX() + (contentWidth() - panelWidth) / 2;
        // Each button is (panelWidth - 34) / 2 wide. At 348 that is 157, so the first spans
        // x+14..x+171 and the second starts at x+177, leaving a 6-pixel gap and a 14-pixel right
        // margin.
        addRenderableWidget(FilaButton.primary(x + 14, 164, (panelWidth - 34) / 2,
                Component.literal("MinoNia"), () -> {
                    // The coordinator is acknowledged before this screen is replaced, so leaving
                    // through this button has the same effect on it as `onClose`.
                    SharedWorldConversionCoordinator.instance().acknowledge();
                    minecraft.setScreenAndShow(new FilaMinoNiaScreen(exitTarget));
                }));
        addRenderableWidget(FilaButton.secondary(x + 20 + (panelWidth - 34) / 2, 164,
                (panelWidth - 34) / 2, Component.literal("Done"), this::onClose));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);
        int panelWidth = Math.min(348, contentWidth());
        int x = contentX() + (contentWidth() - panelWidth) / 2;
        // The panel is 148 tall from PAGE_TOP. The rule on its top edge is inset one pixel at each
        // side and uses the same success/danger colour as the heading text.
        FilaTheme.panel(context, x, PAGE_TOP, panelWidth, 148, true);
        context.horizontalLine(x + 1, x + panelWidth - 2, PAGE_TOP,
                success ? FilaTheme.SUCCESS : FilaTheme.DANGER);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        int panelWidth = Math.min(348, contentWidth());
        int panelX = contentX() + (contentWidth() - panelWidth) / 2;
        int x = panelX + 14;
        int textWidth = panelWidth - 28;
        // Text starts 14 pixels inside the panel and wraps within panelWidth - 28, keeping equal
        // margins on both sides.
        context.text(font, success ? "OPERATION COMPLETE" : "ACTION REQUIRED", x, 65,
                success ? FilaTheme.SUCCESS : FilaTheme.DANGER, false);
        context.text(font, title.getString(), x, 81, FilaTheme.TEXT, false);
        context.textWithWordWrap(font, Component.literal(detail), x, 97, textWidth,
                FilaTheme.TEXT, false);
        // A null world id omits the line entirely rather than printing "World null".
        if (worldId != null) {
            context.text(font, "World " + worldId, x, 128, FilaTheme.TEXT_SECONDARY, false);
        }
        // The operation id and log hint appear only when diagnostics are enabled.
        if (FilamcDiagnostics.current().enabled()) {
            context.text(font, "Operation " + operationId + " · logs/filamc-development.log",
                    x, 143, FilaTheme.TEXT_MUTED, false);
        }
    }

    @Override
    public void onClose() {
        // Done and any other close path go through here, so the coordinator is acknowledged
        // however the screen is dismissed.
        SharedWorldConversionCoordinator.instance().acknowledge();
        super.onClose();
    }
}
