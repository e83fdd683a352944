/*
 * Answers a connection exchange with the session id, epoch and a JSON signal payload.
 */
package dev.minonia.core.model;

import com.google.gson.JsonElement;

public record BackendConnectionAnswer(String exchangeId, String sessionId, long epoch, JsonElement signal) {}
