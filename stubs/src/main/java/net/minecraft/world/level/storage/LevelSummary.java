// Stand-in for Minecraft's LevelSummary, written for this project.
package net.minecraft.world.level.storage;

/** One save as listed: locked while the world is open, disabled when its level.dat cannot be read. */
public final class LevelSummary {
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;
    private final boolean locked;
    private final boolean disabled;

    LevelSummary(String levelId, String levelName, long lastPlayed, boolean locked, boolean disabled) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
        this.locked = locked;
        this.disabled = disabled;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
