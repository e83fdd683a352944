/*
 * Records a device registered to an account, with its display name and its registration and
 * revocation times.
 */
package dev.minonia.core.model;

public record RegisteredDevice(DeviceIdentity device, String displayName, String registeredAt, String revokedAt) {}
