/*
 * Summarizes whether a world may be joined or hosted here. It carries the availability state,
 * local and canonical snapshots, current host, and the error code blocking hosting. It also gives
 * the connectivity path, recovery disposition, synchronization progress and replica hints.
 */
package dev.minonia.core.model;

import dev.minonia.core.CoreErrorCode;

import java.util.List;

public record WorldRecoveryStatus(
        String worldId,
        WorldAvailabilityState state,
        String localSnapshotId,
        String canonicalSnapshotId,
        String currentHost,
        boolean mayJoin,
        boolean mayHost,
        CoreErrorCode hostingBlockedReason,
        TransportMode connectivityPath,
        RecoveryDisposition recoveryDisposition,
        SynchronizationProgress synchronization,
        List<ReplicaLocationHint> replicaHints
) {}
