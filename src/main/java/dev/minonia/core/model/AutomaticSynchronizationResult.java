/*
 * Pairs a synchronization result with the transport selection used to obtain it.
 */
package dev.minonia.core.model;

public record AutomaticSynchronizationResult(SynchronizationResult synchronization, TransportSelection transport) {}
