// Stand-in for Minecraft's SkinManager, written for this project: every player wears the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class SkinManager {
    private static final PlayerSkin DEFAULT = new PlayerSkin(
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        return () -> DEFAULT;
    }
}
