/*
 * Reports a status string, whether the repository is initialized, and the protocol version.
 */
package dev.minonia.core.model;

public record HealthStatus(String status, boolean repositoryInitialized, int protocolVersion) {}
