/*
 * Identifies a device by id and public key, with its creation time and schema version.
 */
package dev.minonia.core.model;

public record DeviceIdentity(int schemaVersion, String deviceId, String publicKey, String createdAt) {}
