/*
 * Gives the address and port of a gameplay peer.
 */
package dev.minonia.core.model;

public record GameplayPeerEndpoint(String address, int port) {}
