// Stand-in for Fabric loader's ModInitializer, written for this project.
package net.fabricmc.api;

/** The "main" entrypoint; the stand-in launcher calls it before any client entrypoint. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
