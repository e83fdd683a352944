/*
 * Lists the possible connection paths: LAN, direct, hole-punched and relay.
 */
package dev.minonia.core.model;

public enum TransportMode {
    LAN,
    DIRECT,
    HOLE_PUNCHED,
    RELAY
}
