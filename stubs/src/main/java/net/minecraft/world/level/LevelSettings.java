// Stand-in for Minecraft's LevelSettings, written for this project.
package net.minecraft.world.level;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
                            boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(String difficulty, boolean hardcore) {
        public static final DifficultySettings DEFAULT = new DifficultySettings("normal", false);
    }
}
