// Stand-in for Minecraft's SelectWorldScreen, written for this project.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

/** The saves, most recently played first, one button each (locked ones inactive); plus a new-world field. */
public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;
    private EditBox newWorldName;
    private String message = "";
    private boolean noWorlds;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        LevelStorageSource saves = minecraft.getLevelSource();
        // join() waits here for the summaries, where Minecraft loads the list in the background.
        List<LevelSummary> worlds = saves.loadLevelSummaries(saves.findLevelCandidates()).join();
        noWorlds = worlds.isEmpty();
        int y = 32;
        // Only the saves that fit get buttons, with no scrolling as in Minecraft's list: a height
        // of 240 gives (240 - 100) / 24 = 5.
        for (LevelSummary world : worlds.subList(0, Math.min(worlds.size(), (height - 100) / 24))) {
            String label = world.getLevelName() + " (" + world.getLevelId() + ")" + (world.isLocked() ? " [open]" : "");
            Button button = addRenderableWidget(Button.builder(Component.literal(label), ignored -> open(world.getLevelId()))
                    .bounds(width / 2 - 150, y, 300, 20).build());
            button.active = !world.isLocked() && !world.isDisabled();
            y += 24;
        }
        newWorldName = addRenderableWidget(new EditBox(font, width / 2 - 154, height - 52, 200, 20,
                Component.literal("World Name")));
        addRenderableWidget(Button.builder(Component.literal("Create New World"), ignored -> create())
                .bounds(width / 2 + 50, height - 52, 104, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), ignored -> onClose())
                .bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    private void open(String levelId) {
        try {
            minecraft.createWorldOpenFlows().openWorld(levelId, () -> minecraft.setScreen(this));
        } catch (RuntimeException e) {
            message = "Could not open " + levelId + ": " + e.getMessage();
        }
    }

    /**
     * Minecraft opens a world-creation screen instead; this makes a survival world with a random
     * seed at once.
     */
    private void create() {
        String name = newWorldName.getValue().strip();
        if (name.isEmpty()) {
            message = "Enter a name for the new world";
            return;
        }
        String base = name.replaceAll("[^A-Za-z0-9 _-]", "_");
        String levelId = base;
        for (int n = 2; !minecraft.getLevelSource().isNewLevelIdAcceptable(levelId); n++) levelId = base + " (" + n + ")";
        try {
            minecraft.createWorldOpenFlows().createFreshLevel(levelId,
                    new LevelSettings(name, GameType.SURVIVAL, LevelSettings.DifficultySettings.DEFAULT, false,
                            WorldDataConfiguration.DEFAULT),
                    WorldOptions.defaultWithRandomSeed(), WorldPresets::createNormalWorldDimensions, this);
        } catch (RuntimeException e) {
            message = "Could not create " + name + ": " + e.getMessage();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title.getString(), width / 2, 15, 0xFFFFFFFF);
        if (noWorlds) graphics.centeredText(font, "No worlds yet", width / 2, 40, 0xFFA0A0A0);
        if (!message.isEmpty()) graphics.centeredText(font, message, width / 2, height - 66, 0xFFFF5555);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
