// Stand-in for Minecraft's LocalPlayer, written for this project: present while the client is in a world.
package net.minecraft.client.player;

public final class LocalPlayer {
}
