/*
 * Records a trusted peer's public key, protocol version, capabilities, allowed world ids and the
 * time it was added.
 */
package dev.minonia.core.model;

import java.util.Set;

public record TrustedPeer(
        String deviceId, String publicKey, int protocolVersion, Set<String> capabilities,
        Set<String> allowedWorldIds, String addedAt) {}
