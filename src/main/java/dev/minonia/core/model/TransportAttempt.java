/*
 * Records one transport attempt: mode, local and remote candidate ids, success, elapsed
 * milliseconds and failure text.
 */
package dev.minonia.core.model;

public record TransportAttempt(
        TransportMode mode, String localCandidateId, String remoteCandidateId, boolean succeeded,
        long elapsedMillis, String failure) {}
