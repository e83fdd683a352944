/*
 * Lists local saves page by page and hands the chosen one to the coordinator's convertSelected.
 * The first buildPage call starts loadWorlds. loadWorlds reads save summaries on a virtual thread
 * and applies the result on the client thread before rebuilding the widgets. Every rebuild runs
 * buildPage again from page, selected and worlds. Clicking a card records it and shows its
 * eligibility text; the convert button is active only for an unlocked, enabled selection while the
 * bootstrap stage is READY.
 */
package dev.minonia.fabric;

import dev.minonia.diagnostics.FilamcDiagnostics;
import dev.minonia.fabric.ui.FilaActionCard;
import dev.minonia.fabric.ui.FilaButton;
import dev.minonia.fabric.ui.FilaScreen;
import dev.minonia.fabric.ui.FilaTheme;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

public final class SharedWorldConversionScreen extends FilaScreen {
    /**
     * Last-played times are shown in the machine's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());
    private volatile List<LevelSummary> worlds = List.of();
    /**
     * Starts true so the first buildPage triggers exactly one load.
     */
    private volatile boolean loading = true;
    private volatile String message = "Loading Minecraft saves…";
    private LevelSummary selected;
    /**
     * Zero-based page index; it changes only through the Previous and Next buttons, which are
     * disabled at the ends of the list.
     */
    private int page;

    public SharedWorldConversionScreen(Screen parent) {
        super(Component.literal("Convert a Minecraft world"), parent, FilaScreen.Page.SHARED_WORLDS);
    }

    @Override
    protected void buildPage() {
        int x = contentX();
        int pageSize = pageSize();
        // For example, with pageSize 4 and page 1, the cards for indices 4 to 7 are built, capped
        // at the number of worlds.
        int start = page * pageSize;
        for (int index = start; index < Math.min(start + pageSize, worlds.size()); index++) {
            LevelSummary world = worlds.get(index);
            String subtitle = DATE.format(Instant.ofEpochMilli(world.getLastPlayed()))
                + " · " + world.getLevelId();
            // Each card is 36 px high and placed 42 px below the one before it, starting at y 94,
            // which leaves a 6 px gap.
            var button = addRenderableWidget(new FilaActionCard(
                x, 94 + (index - start) * 42, contentWidth(), 36,
                world.getLevelName(), subtitle,
                world.isLocked() || world.isDisabled() ? FilaTheme.DANGER : FilaTheme.SUCCESS,
                () -> {
                    selected = world;
                    message = eligibility(world);
                    rebuildWidgets();
                }).selected(world == selected));
            // Locked or disabled saves are drawn in the danger color and cannot be clicked, so
            // they can never become selected.
            button.active = !world.isLocked() && !world.isDisabled();
        }

        var previous = addRenderableWidget(FilaButton.secondary(
            x, contentBottom() - 22, 72, Component.literal("Previous"), () -> {
                // Changing the page clears the selection, so Convert cannot act on a world that is
                // no longer shown.
                page--; selected = null; rebuildWidgets();
            }));
        previous.active = page > 0;
        var next = addRenderableWidget(FilaButton.secondary(
            x + 78, contentBottom() - 22, 58, Component.literal("Next"), () -> {
                page++; selected = null; rebuildWidgets();
            }));
        // For example, with pageSize 4 and 5 worlds, page 0 has Next active because 4 < 5, and
        // page 1 has it inactive because 8 is not less than 5.
        next.active = (page + 1) * pageSize < worlds.size();

        var convert = addRenderableWidget(FilaButton.primary(
            x + contentWidth() - 132, contentBottom() - 22, 132,
            Component.literal("Convert selected"), this::convert));
        // The bootstrap stage is read at build time, so a change only shows up at the next
        // rebuild.
        convert.active = selected != null && !selected.isLocked() && !selected.isDisabled()
            && MinoNiaMod.bootstrapStatus().stage() == SharedWorldBootstrapStage.READY;

        // loadWorlds sets loading to false before anything else, so the rebuilds its callbacks
        // trigger do not start another load.
        if (loading) loadWorlds();
    }

    private int pageSize() {
        // The number of rows that fit between y 94 and the 28 px kept for the buttons, at 42 px
        // per row, with a minimum of 2. For example, a contentBottom of 290 gives (290 - 94 - 28)
        // / 42 = 4.
        return Math.max(2, (contentBottom() - 94 - 28) / 42);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int x = contentX();
        graphics.text(font, FilaTheme.clipped(font, message, contentWidth()), x, PAGE_TOP,
            message.startsWith("Could not") ? FilaTheme.DANGER : FilaTheme.TEXT_SECONDARY, false);
        graphics.text(font, "The original save stays intact.", x, 68, FilaTheme.TEXT_MUTED, false);
        // loading turns false as soon as the read starts, so this empty-state panel is also drawn
        // until the summaries arrive.
        if (!loading && worlds.isEmpty()) {
            FilaTheme.panel(graphics, x, 94, contentWidth(), 58, false);
            graphics.text(font, "No convertible local worlds", x + 12, 110, FilaTheme.TEXT, false);
            graphics.text(font, "Close an open world and refresh this flow.", x + 12, 126,
                FilaTheme.TEXT_SECONDARY, false);
        }
    }

    private void loadWorlds() {
        loading = false;
        String operationId = FilamcDiagnostics.operationId("discover-saves");
        FilamcDiagnostics.current().event("world-discovery", "started", operationId, Map.of(
            "saves_root", minecraft.getLevelSource().getBaseDir()));
        // The disk reads run off the client thread. Both outcomes are applied inside
        // minecraft.execute, so fields and widgets change only on the client thread.
        Thread.startVirtualThread(() -> {
            try {
                var candidates = minecraft.getLevelSource().findLevelCandidates();
                minecraft.getLevelSource().loadLevelSummaries(candidates)
                    .whenComplete((summaries, exception) -> minecraft.execute(() -> {
                        if (exception != null) {
                            message = "Could not read saves: " + safeMessage(exception);
                            FilamcDiagnostics.current().failure("world-discovery", "failed", operationId,
                                exception, Map.of());
                        } else {
                            worlds = summaries;
                            message = summaries.isEmpty()
                                ? "No convertible Minecraft saves were found"
                                : "Select a closed local world. Paths are resolved automatically.";
                            FilamcDiagnostics.current().event("world-discovery", "completed",
                                operationId, Map.of("world_count", summaries.size()));
                        }
                        rebuildWidgets();
                    }));
            } catch (Throwable exception) {
                minecraft.execute(() -> {
                    message = "Could not read saves: " + safeMessage(exception);
                    FilamcDiagnostics.current().failure("world-discovery", "failed", operationId,
                        exception, Map.of());
                    rebuildWidgets();
                });
            }
        });
    }

    /**
     * The coordinator refuses by throwing, for example when it is busy, when the backend is not
     * ready or when the name is invalid; the message is then shown in place of the status text.
     */
    private void convert() {
        LevelSummary world = selected;
        if (world == null) return;
        try {
            SharedWorldConversionCoordinator.instance().convertSelected(
                minecraft, world.getLevelId(), world.getLevelName());
            message = "Conversion started. The original save remains intact.";
            rebuildWidgets();
        } catch (RuntimeException exception) {
            message = safeMessage(exception);
            rebuildWidgets();
        }
    }

    /**
     * Locked is checked before disabled, so a save that is both shows the locked message.
     */
    private static String eligibility(LevelSummary world) {
        if (world.isLocked()) return "This world is currently locked/open and cannot be converted";
        if (world.isDisabled()) return "Minecraft reports this world as incompatible or disabled";
        return "Ready: " + world.getLevelName() + " (save folder " + world.getLevelId() + ")";
    }

    private static String safeMessage(Throwable exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }
}
