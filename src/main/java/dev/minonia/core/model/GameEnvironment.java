/*
 * Names the Minecraft, Fabric loader and modpack versions. unspecified() sets all three to null.
 */
package dev.minonia.core.model;

public record GameEnvironment(String minecraftVersion, String fabricLoaderVersion, String modpackVersion) {
    public static GameEnvironment unspecified() {
        return new GameEnvironment(null, null, null);
    }
}
