/*
 * Pairs active session info with a JSON object describing any failure.
 */
package dev.minonia.core.model;

import com.google.gson.JsonObject;

public record SessionStatus(ActiveSessionInfo session, JsonObject failure) {}
