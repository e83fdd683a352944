/*
 * Describes one coordinator session for a world: host device, epoch, starting snapshot, state,
 * lease expiry and gameplay endpoint.
 */
package dev.minonia.core.model;

public record ActiveSessionInfo(
        int protocolVersion, String worldId, String sessionId, long epoch, String hostDeviceId, String startingSnapshotId,
        String state, String createdAt, String leaseExpiresAt, GameplayPeerEndpoint gameplayEndpoint) {}
