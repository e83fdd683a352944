/*
 * Declares what a session adapter must provide to check, host, join and stop a shared world
 * through a coordinator. Hosting runs canHost or requestHosting, then activateHosting with the
 * granted session id, and ends with stopHosting, stopHostingGracefully or failHosting. Joining
 * returns a local endpoint whose proxy id is later passed to stopJoinProxy. Optional operations
 * throw UnsupportedOperationException by default. Several overloads forward to a narrower variant,
 * so an adapter may override just one.
 */
package dev.minonia.core;

import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.AutomaticJoinResult;
import dev.minonia.core.model.AutomaticPlayPreparation;
import dev.minonia.core.model.AutomaticSynchronizationResult;
import dev.minonia.core.model.BackgroundReplicaServiceInfo;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.CoordinatorWorldState;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.core.model.GameplayPeerEndpoint;
import dev.minonia.core.model.HostingStartResult;
import dev.minonia.core.model.LocalGameplayEndpoint;
import dev.minonia.core.model.SessionStatus;
import dev.minonia.core.model.StopHostingResult;
import dev.minonia.core.model.WorldRecoveryStatus;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

public interface SharedWorldSessionCore {
    /**
     * Throws by default, so callers must handle UnsupportedOperationException from adapters that
     * do not override it.
     */
    default WorldRecoveryStatus getWorldRecoveryStatus(String worldId, CoordinatorConnection coordinator) {
        throw new UnsupportedOperationException("Recovery status is not implemented by this session adapter");
    }

    default AutomaticPlayPreparation prepareWorldAutomatic(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options,
            Duration leaseDuration,
            String bindAddress) {
        throw new UnsupportedOperationException("Automatic recovery is not implemented by this session adapter");
    }

    default AutomaticPlayPreparation prepareWorldAutomatic(
            String worldId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options,
            Duration leaseDuration,
            String bindAddress,
            GameEnvironment runtimeEnvironment) {
        // Drops runtimeEnvironment and delegates to the five-argument overload. If neither
        // overload is overridden, the call ends in UnsupportedOperationException.
        return prepareWorldAutomatic(worldId, coordinator, options, leaseDuration, bindAddress);
    }

    default AutomaticSynchronizationResult synchronizeWorldAutomatic(
            String worldId,
            String sourceDeviceId,
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions options) {
        throw new UnsupportedOperationException("Automatic synchronization is not implemented by this session adapter");
    }

    default BackgroundReplicaServiceInfo startBackgroundReplica(
            String worldId, CoordinatorConnection coordinator, AutomaticConnectionOptions options) {
        throw new UnsupportedOperationException("Background replica service is not implemented by this session adapter");
    }

    /**
     * Also throws by default, even for a world that never had a background replica started.
     */
    default void stopBackgroundReplica(String worldId) {
        throw new UnsupportedOperationException("Background replica service is not implemented by this session adapter");
    }

    CoordinatorWorldState canHost(String worldId, CoordinatorConnection coordinator);

    HostingStartResult requestHosting(
            String worldId, CoordinatorConnection coordinator, Duration leaseDuration, String bindAddress);

    /**
     * Takes the session id from an earlier hosting request rather than a coordinator connection,
     * so it acts on a session already granted.
     */
    SessionStatus activateHosting(
            String worldId, String sessionId, InetSocketAddress bindAddress, GameplayPeerEndpoint gameplayPeer);

    SessionStatus hostingStatus(String worldId);

    CoordinatorWorldState activeSession(String worldId, CoordinatorConnection coordinator);

    LocalGameplayEndpoint joinSession(String worldId, CoordinatorConnection coordinator);

    default AutomaticJoinResult joinSessionAutomatic(
            String worldId, CoordinatorConnection coordinator, List<String> stunUrls) {
        throw new UnsupportedOperationException("Automatic connectivity is not implemented by this session adapter");
    }

    default AutomaticJoinResult joinSessionAutomatic(
            String worldId, CoordinatorConnection coordinator, AutomaticConnectionOptions options) {
        // Passes only options.stunUrls() on, so relay address, relay port and synchronization rate
        // are dropped unless this overload is overridden. A null options value throws
        // NullPointerException here.
        return joinSessionAutomatic(worldId, coordinator, options.stunUrls());
    }

    /**
     * Takes a proxy id such as the one in the LocalGameplayEndpoint that a join returns.
     */
    void stopJoinProxy(String proxyId);

    StopHostingResult stopHosting(String worldId, String sessionId);

    default StopHostingResult stopHostingGracefully(String worldId, String sessionId, Duration handoffWait) {
        // Ignores handoffWait and stops at once unless an adapter overrides this.
        return stopHosting(worldId, sessionId);
    }

    SessionStatus failHosting(String worldId, String sessionId, String reason);
}
