/*
 * Stores a world's local metadata: display name, timestamps, initial and current owner, working
 * copy, and current snapshot. It also holds the session epoch, membership revision, game
 * environment, source fingerprint and conversion record.
 */
package dev.minonia.core.model;

public record WorldMetadata(
        int schemaVersion,
        String worldId,
        String displayName,
        String createdAt,
        String updatedAt,
        String initialOwner,
        String currentOwner,
        String workingCopy,
        String currentSnapshotId,
        long sessionEpoch,
        long membershipRevision,
        GameEnvironment environment,
        String sourceFingerprint,
        ConversionRecord conversion) {}
