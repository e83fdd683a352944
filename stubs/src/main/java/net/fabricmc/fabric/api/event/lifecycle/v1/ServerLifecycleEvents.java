// Stand-in for Fabric API's ServerLifecycleEvents, written for this project.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Fired on the server thread: STARTED once the server is ready, STOPPED after it has stopped. */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(
            listeners -> server -> listeners.forEach(listener -> listener.onServerStarted(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(
            listeners -> server -> listeners.forEach(listener -> listener.onServerStopped(server)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
