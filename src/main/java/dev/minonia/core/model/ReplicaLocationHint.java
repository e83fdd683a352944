/*
 * Says which device holds which snapshot, and whether it is online, current canonical, and an
 * eligible source.
 */
package dev.minonia.core.model;

public record ReplicaLocationHint(String deviceId, String snapshotId, boolean online, boolean currentCanonical, boolean eligibleSource) {}
