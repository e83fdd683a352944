/*
 * Pairs an account identity with its registered devices, keyed by a string.
 */
package dev.minonia.core.model;

import java.util.Map;

public record AccountRecord(AccountIdentity identity, Map<String, RegisteredDevice> devices) {}
