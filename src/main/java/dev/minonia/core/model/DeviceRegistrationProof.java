/*
 * Ties a device identity and name to a user through a nonce and a signature.
 */
package dev.minonia.core.model;

public record DeviceRegistrationProof(String userId, DeviceIdentity device, String deviceName, String nonce, String signature) {}
