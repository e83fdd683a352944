/*
 * Carries a user id, nonce and signature for a membership operation.
 */
package dev.minonia.core.model;

public record SignedMembershipOperation(String userId, String nonce, String signature) {}
