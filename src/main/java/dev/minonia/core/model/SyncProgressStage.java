/*
 * Names the synchronization stages: planning, transferring, verifying and committing, ending in
 * complete or failed.
 */
package dev.minonia.core.model;

public enum SyncProgressStage {
    PLANNING,
    TRANSFERRING,
    VERIFYING,
    COMMITTING,
    COMPLETE,
    FAILED
}
