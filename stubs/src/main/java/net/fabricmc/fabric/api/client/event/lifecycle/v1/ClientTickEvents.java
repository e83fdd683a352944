// Stand-in for Fabric API's ClientTickEvents, written for this project.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    /** Fired on the client thread at the end of every client tick (20 a second). */
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(
            listeners -> client -> listeners.forEach(listener -> listener.onEndTick(client)));

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
