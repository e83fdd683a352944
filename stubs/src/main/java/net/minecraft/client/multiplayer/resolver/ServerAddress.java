// Stand-in for Minecraft's ServerAddress, written for this project.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
