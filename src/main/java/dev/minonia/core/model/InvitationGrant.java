/*
 * Pairs an invitation with the secret issued along with it.
 */
package dev.minonia.core.model;

public record InvitationGrant(InvitationInfo invitation, String secret) {}
