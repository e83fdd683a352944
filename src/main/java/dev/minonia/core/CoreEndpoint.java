/*
 * Holds the address and port of the core IPC service, and at construction rejects any address that
 * is not loopback and any port outside 1 to 65535.
 */
package dev.minonia.core;

import java.net.InetAddress;
import java.util.Objects;

public record CoreEndpoint(InetAddress address, int port) {

    public CoreEndpoint {
        Objects.requireNonNull(address, "address");

        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Core IPC endpoint must be loopback");
        }

        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Core IPC port is invalid");
        }
    }
}
