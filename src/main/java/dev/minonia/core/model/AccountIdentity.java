/*
 * Holds an account's user id, public key, display name and creation time, with a schema version.
 */
package dev.minonia.core.model;

public record AccountIdentity(int schemaVersion, String userId, String publicKey, String displayName, String createdAt) {}
