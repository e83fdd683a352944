/*
 * Counts manifests received, objects requested, objects reused and bytes received.
 */
package dev.minonia.core.model;

public record TransferStatistics(long manifestsReceived, long objectsRequested, long objectsReused, long bytesReceived) {}
