/*
 * Gives the address and port of a peer listener.
 */
package dev.minonia.core.model;

public record PeerListenerInfo(String address, int port) {}
