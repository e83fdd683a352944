/*
 * Addresses a coordinator by host and port, along with the device id it is expected to have.
 */
package dev.minonia.core.model;

public record CoordinatorConnection(String address, int port, String expectedDeviceId) {}
