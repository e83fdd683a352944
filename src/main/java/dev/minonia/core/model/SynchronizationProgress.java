/*
 * Captures synchronization progress: stage, source device, object and byte counts, and completion.
 * It also records failure with its error code, whether a retry is possible, and the connectivity
 * path.
 */
package dev.minonia.core.model;

import dev.minonia.core.CoreErrorCode;

public record SynchronizationProgress(
        SyncProgressStage stage, String sourceDeviceId, long totalObjects, long completedObjects,
        long totalBytes, long transferredBytes, boolean complete, boolean failed, CoreErrorCode failureCode,
        boolean retryable, TransportMode connectivityPath
) {}
