/*
 * Classifies a recovery outcome as ready, retryable, waiting for a device, needing user action, or
 * fatal.
 */
package dev.minonia.core.model;

public enum RecoveryDisposition {
    READY,
    RETRYABLE,
    WAITING_FOR_DEVICE,
    USER_ACTION_REQUIRED,
    FATAL
}
