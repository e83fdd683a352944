/*
 * Describes a world snapshot: its parent, session epoch, directories, chunked files, total bytes
 * and tree hash.
 */
package dev.minonia.core.model;

import java.util.List;

public record SnapshotManifest(
        int schemaVersion, String snapshotId, String worldId, String parentSnapshotId, String createdAt,
        long sessionEpoch, List<String> directories, List<FileEntry> files, long totalBytes, String treeHash) {}
