/*
 * Returns the session status from a hosting request together with the gameplay peer endpoint.
 */
package dev.minonia.core.model;

public record HostingStartResult(SessionStatus status, GameplayPeerEndpoint gameplayPeerEndpoint) {}
