/*
 * Pairs the local gameplay endpoint from an automatic join with the transport chosen for it.
 */
package dev.minonia.core.model;

public record AutomaticJoinResult(
        LocalGameplayEndpoint endpoint,
        TransportSelection transport
) {}
