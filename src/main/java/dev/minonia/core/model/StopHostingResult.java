/*
 * Reports session status, snapshot id, world metadata, standby replica count and an availability
 * warning once hosting stops.
 */
package dev.minonia.core.model;

public record StopHostingResult(
        SessionStatus status, String snapshotId, WorldMetadata world, int standbyReplicaCount, boolean availabilityWarning) {}
