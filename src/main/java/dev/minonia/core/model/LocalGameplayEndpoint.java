/*
 * Gives the local address and port of a join proxy, plus the session id and epoch it belongs to.
 */
package dev.minonia.core.model;

public record LocalGameplayEndpoint(String proxyId, String address, int port, String sessionId, long epoch) {}
