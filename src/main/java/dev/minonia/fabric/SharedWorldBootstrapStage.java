/*
 * Stages of bootstrap progress carried by SharedWorldBootstrapStatus.
 */
package dev.minonia.fabric;

/** User-visible bootstrap stage. */
public enum SharedWorldBootstrapStage {
    STARTING_CORE,
    STARTING_COORDINATOR,
    CONNECTING_COORDINATOR,
    REGISTERING_DEVICE,
    READY,
    FAILED
}
