/*
 * Describes one connectivity candidate a device gathered: kind, address, base address, priority
 * and validity times.
 */
package dev.minonia.core.model;

public record ConnectivityCandidate(String candidateId, String deviceId, String kind, String address, String baseAddress, long priority,
                                    String gatheredAt, String expiresAt) {}
