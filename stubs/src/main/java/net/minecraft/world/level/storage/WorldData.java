// Stand-in for Minecraft's WorldData, written for this project. It is also the stand-in's level.dat:
// one JSON object, e.g. {"levelName":"My World","gameType":"SURVIVAL","seed":42,"allowCommands":false,
// "lastPlayed":1767225600000,"version":"26.2 stand-in"} (lastPlayed in epoch milliseconds).
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.GameType;

public record WorldData(String levelName, GameType gameType, long seed, boolean allowCommands, long lastPlayed,
                        String version) {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static WorldData create(String levelName, GameType gameType, long seed, boolean allowCommands) {
        return new WorldData(levelName, gameType, seed, allowCommands, System.currentTimeMillis(), "26.2 stand-in");
    }

    public String getLevelName() {
        return levelName;
    }

    /** Reads WORLD/level.dat; a missing, unreadable or nameless file is an IOException. */
    public static WorldData read(Path world) throws IOException {
        try {
            WorldData data = GSON.fromJson(Files.readString(world.resolve("level.dat")), WorldData.class);
            if (data == null || data.levelName == null) throw new IOException("level.dat has no levelName");
            return data;
        } catch (JsonParseException e) {
            throw new IOException("level.dat is not a stand-in level.dat: " + e.getMessage(), e);
        }
    }

    /** Writes WORLD/level.dat with lastPlayed set to now, and returns what was written. */
    public WorldData write(Path world) throws IOException {
        WorldData played = new WorldData(levelName, gameType, seed, allowCommands, System.currentTimeMillis(), version);
        Files.writeString(world.resolve("level.dat"), GSON.toJson(played) + "\n");
        return played;
    }
}
