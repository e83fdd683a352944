/*
 * Authorizes one relay circuit between a device and a peer for a world and purpose, with a token
 * and validity times.
 */
package dev.minonia.core.model;

public record RelayAuthorization(
        String authorizationId, String circuitId, String worldId, String deviceId,
        String peerDeviceId, String purpose, String issuedAt, String expiresAt, String token) {}
