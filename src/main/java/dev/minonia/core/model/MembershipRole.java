/*
 * Distinguishes a world's owner from an ordinary member.
 */
package dev.minonia.core.model;

public enum MembershipRole {
    OWNER, MEMBER
}
