/*
 * Combines the play action, recovery status, gameplay endpoint and hosting session.
 */
package dev.minonia.core.model;

public record PlayWorldResult(
        AutomaticPlayAction action, WorldRecoveryStatus status, LocalGameplayEndpoint gameplayEndpoint,
        SessionStatus hostingSession
) {}
