/*
 * Describes a world invitation from inviter to invitee, with its authority revision, state, and
 * creation, expiry and resolution times.
 */
package dev.minonia.core.model;

public record InvitationInfo(
        String invitationId, String worldId, String inviter, String invitee, long authorityRevision,
        String state, String createdAt, String expiresAt, String resolvedAt) {}
