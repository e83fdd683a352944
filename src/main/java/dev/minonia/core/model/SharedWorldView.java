/*
 * Combines a world's membership, local metadata and recovery status.
 */
package dev.minonia.core.model;

public record SharedWorldView(MembershipInfo membership, WorldMetadata localWorld, WorldRecoveryStatus status) {}
