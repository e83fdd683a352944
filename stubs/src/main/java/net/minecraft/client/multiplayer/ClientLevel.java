// Stand-in for Minecraft's ClientLevel, written for this project: present while the client is in a world.
package net.minecraft.client.multiplayer;

public final class ClientLevel {
}
