/*
 * Pairs a bootstrap stage with a message and a retry flag; the starting factory always sets
 * retryable to true for progress updates.
 */
package dev.minonia.fabric;

/** Bootstrap progress feedback. */
public record SharedWorldBootstrapStatus(
        SharedWorldBootstrapStage stage, String message, boolean retryable) {
    public static SharedWorldBootstrapStatus starting(SharedWorldBootstrapStage stage, String message) {
        return new SharedWorldBootstrapStatus(stage, message, true);
    }
}
