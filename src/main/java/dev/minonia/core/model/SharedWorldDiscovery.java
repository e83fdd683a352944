/*
 * Combines a world's membership, coordinator authority state and device presence.
 */
package dev.minonia.core.model;

public record SharedWorldDiscovery(MembershipInfo membership, CoordinatorWorldState authority, WorldPresence presence) {}
