/*
 * Reports a synchronized world's target snapshot, status string, JSON relationship and transfer
 * statistics.
 */
package dev.minonia.core.model;

import com.google.gson.JsonObject;

public record SynchronizationResult(String worldId, String targetSnapshotId, String status, JsonObject relationship,
                                    TransferStatistics statistics) {}
