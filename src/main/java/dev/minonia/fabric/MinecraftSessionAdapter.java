package dev.minonia.fabric;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletionStage;

/** Boundary for opening and hosting a managed world in a running Minecraft session. */
public interface MinecraftSessionAdapter {
    void prepareWorkingWorld(Path managedWorld);
    /**
     * start can return before the world is loaded. Call awaitReady before gameplayEndpoint.
     */
    RunningSession start(Path managedWorld);

    interface RunningSession {
        void awaitReady(Duration timeout);
        InetSocketAddress gameplayEndpoint();
        CompletionStage<Void> externalClosure();
        CompletionStage<Throwable> unexpectedFailure();
        void requestGracefulShutdown();
        void awaitSafelyClosed(Duration timeout);
    }
}
