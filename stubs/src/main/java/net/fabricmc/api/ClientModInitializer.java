// Stand-in for Fabric loader's ClientModInitializer, written for this project.
package net.fabricmc.api;

/** The "client" entrypoint; the stand-in launcher calls it after every main entrypoint. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
