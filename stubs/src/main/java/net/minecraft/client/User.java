// Stand-in for Minecraft's User, written for this project: the signed-in player.
package net.minecraft.client;

import java.util.UUID;

public final class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
