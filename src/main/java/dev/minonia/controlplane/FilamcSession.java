/*
 * Identifies a signed-in session by account, username and device ids; DEVICE_AUTHENTICATED is its
 * only state value.
 */
package dev.minonia.controlplane;

import java.util.UUID;

public record FilamcSession(
        UUID accountId,
        String username,
        UUID deviceId,
        String sharedworldDeviceId,
        FilamcSession.AuthenticationState state
) {
    public enum AuthenticationState {
        DEVICE_AUTHENTICATED
    }
}
