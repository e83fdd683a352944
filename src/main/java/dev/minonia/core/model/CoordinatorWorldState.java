/*
 * Gives the coordinator's view of a world: canonical snapshot, highest epoch and active session.
 */
package dev.minonia.core.model;

public record CoordinatorWorldState(
        String worldId, String canonicalSnapshotId, long highestEpoch, ActiveSessionInfo activeSession) {}
