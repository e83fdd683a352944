// Stand-in for Minecraft's Options, written for this project: the stand-in has no game options yet.
package net.minecraft.client;

public final class Options {
}
