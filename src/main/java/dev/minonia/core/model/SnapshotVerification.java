/*
 * Reports whether a snapshot is valid and how many files and bytes were verified.
 */
package dev.minonia.core.model;

public record SnapshotVerification(String snapshotId, boolean valid, long filesVerified, long bytesVerified) {}
