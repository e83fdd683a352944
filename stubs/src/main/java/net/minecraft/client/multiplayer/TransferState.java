// Stand-in for Minecraft's TransferState, written for this project: opaque (server transfers are not supported).
package net.minecraft.client.multiplayer;

public final class TransferState {
}
