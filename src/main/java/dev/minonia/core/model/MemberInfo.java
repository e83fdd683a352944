/*
 * Records a world member's user id, role and join time.
 */
package dev.minonia.core.model;

public record MemberInfo(String userId, MembershipRole role, String joinedAt) {}
