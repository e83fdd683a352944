/*
 * Offers a connection exchange between an initiator and a target device for a session and purpose.
 * It carries a JSON signal, a relay authorization and a relay endpoint.
 */
package dev.minonia.core.model;

import com.google.gson.JsonElement;

public record BackendConnectionOffer(String exchangeId, ActiveSessionInfo session, String initiatorDeviceId,
                                     String targetDeviceId, String purpose, JsonElement signal,
                                     RelayAuthorization relayAuthorization, String relayEndpoint) {}
