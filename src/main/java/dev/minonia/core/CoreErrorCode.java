/*
 * Lists the error categories that a core failure can carry, and maps the text of a code on the
 * wire onto them, falling back to INTERNAL for anything it does not recognize.
 */
package dev.minonia.core;

import java.util.Locale;

public enum CoreErrorCode {
    INVALID_WORLD,
    WORLD_NOT_FOUND,
    REPOSITORY_ERROR,
    METADATA_CORRUPTION,
    SNAPSHOT_CORRUPTION,
    SNAPSHOT_NOT_FOUND,
    UNSUPPORTED_VERSION,
    DUPLICATE_WORLD,
    INVALID_PATH,
    DESTINATION_CONFLICT,
    CONVERSION_UNSAFE,
    PROCESS_FAILURE,
    IPC_FAILURE,
    TIMEOUT,
    FILESYSTEM_FAILURE,
    UNAUTHORIZED,
    MALFORMED_REQUEST,
    UNKNOWN_OPERATION,
    IDENTITY_NOT_FOUND,
    IDENTITY_CORRUPTION,
    PEER_NOT_TRUSTED,
    PEER_AUTHENTICATION_FAILED,
    PEER_UNAVAILABLE,
    PROTOCOL_INCOMPATIBLE,
    HISTORY_INCOMPLETE,
    HISTORY_DIVERGED,
    STALE_PEER,
    TRANSFER_INCOMPLETE,
    RESOURCE_LIMIT,
    COORDINATOR_UNAVAILABLE,
    LEASE_CONFLICT,
    AUTHORITY_LOST,
    SESSION_NOT_FOUND,
    SESSION_CONFLICT,
    SESSION_FAILURE,
    GAMEPLAY_UNAVAILABLE,
    CANONICAL_REJECTED,
    ACCOUNT_NOT_FOUND,
    DEVICE_REVOKED,
    INVITATION_INVALID,
    INVITATION_EXPIRED,
    MEMBERSHIP_DENIED,
    STALE_MEMBERSHIP,
    PRESENCE_UNAVAILABLE,
    SIGNALING_UNAVAILABLE,
    RELAY_UNAVAILABLE,
    NAT_TRAVERSAL_FAILED,
    RATE_LIMITED,
    PUBLICATION_PENDING,
    CANONICAL_SOURCE_UNAVAILABLE,
    CANONICAL_CHANGED,
    REPLICA_INCOMPLETE,
    REPLICA_UNVERIFIED,
    INSUFFICIENT_DISK_SPACE,
    RECOVERY_REQUIRED,
    HOST_START_FAILED,
    /**
     * Catch-all that fromWire returns for null or unrecognized codes.
     */
    INTERNAL;

    /**
     * Matching ignores case because the value is upper-cased with the root locale, so
     * "world_not_found" becomes WORLD_NOT_FOUND whatever the JVM's default locale is. A null
     * value, or an unknown one such as "bogus", maps to INTERNAL instead of throwing, so a code
     * this enum lacks degrades rather than fails.
     */
    static CoreErrorCode fromWire(String value) {
        if (value == null) {
            return INTERNAL;
        }

        try {
            return CoreErrorCode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return INTERNAL;
        }
    }
}
