/*
 * Reports a background replica for a world: its listener address and its heartbeat interval in
 * milliseconds.
 */
package dev.minonia.core.model;

public record BackgroundReplicaServiceInfo(String worldId, PeerListenerInfo listener, long heartbeatIntervalMillis) {}
