/*
 * Enumerates the availability states a world can report. They cover readiness to host, remote
 * hosting, synchronization, local replica problems, version compatibility, authorization, recovery
 * and the host's start, active and failed phases.
 */
package dev.minonia.core.model;

public enum WorldAvailabilityState {
    READY_TO_HOST,
    ACTIVE_REMOTE_HOST,
    SYNC_REQUIRED,
    SYNCHRONIZING,
    CANONICAL_SOURCE_UNAVAILABLE,
    LOCAL_REPLICA_INCOMPLETE,
    LOCAL_REPLICA_CORRUPT,
    LOCAL_REPLICA_UNVERIFIED,
    VERSION_INCOMPATIBLE,
    AUTHORIZATION_REQUIRED,
    RECOVERY_REQUIRED,
    HOST_STARTING,
    HOST_ACTIVE,
    HOST_FAILED,
    WORLD_UNAVAILABLE
}
