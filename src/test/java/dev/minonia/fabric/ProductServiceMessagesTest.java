/*
 * Checks SharedWorldProductService.userMessage for every CoreErrorCode. A code listed in GROUPS
 * must map to its group's fixed sentence, and any other code must fall back to the exception's own
 * message.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The player-facing text the Shared Worlds screens show for a Core failure. */
class ProductServiceMessagesTest {
    /**
     * Keyed by text because several codes share one sentence; Map.of throws on duplicate keys, so
     * each sentence can appear only once.
     */
    private static final Map<String, List<CoreErrorCode>> GROUPS = Map.of(
            "The latest world state is currently unavailable. An up-to-date member device must come online.",
            List.of(CoreErrorCode.CANONICAL_SOURCE_UNAVAILABLE),
            "The world changed while synchronizing. Shared Worlds will retry safely.",
            List.of(CoreErrorCode.STALE_PEER, CoreErrorCode.CANONICAL_CHANGED),
            "The local replica is incomplete and cannot host yet.",
            List.of(CoreErrorCode.REPLICA_INCOMPLETE, CoreErrorCode.TRANSFER_INCOMPLETE),
            "The local replica failed integrity verification.",
            List.of(CoreErrorCode.SNAPSHOT_CORRUPTION, CoreErrorCode.REPLICA_UNVERIFIED),
            "There is not enough free disk space to synchronize or safely restore this world.",
            List.of(CoreErrorCode.INSUFFICIENT_DISK_SPACE),
            "This account or device is no longer authorized for the world.",
            List.of(CoreErrorCode.MEMBERSHIP_DENIED, CoreErrorCode.DEVICE_REVOKED),
            "This world requires a compatible game or mod version.",
            List.of(CoreErrorCode.PROTOCOL_INCOMPATIBLE, CoreErrorCode.UNSUPPORTED_VERSION),
            "Shared Worlds coordination is unavailable. Try again shortly.",
            List.of(CoreErrorCode.COORDINATOR_UNAVAILABLE),
            "No network path to an authorized world device is currently available.",
            List.of(CoreErrorCode.RELAY_UNAVAILABLE, CoreErrorCode.NAT_TRAVERSAL_FAILED, CoreErrorCode.PEER_UNAVAILABLE));

    @Test
    void mappedCodesShowTheirGroupTextAndEveryOtherCodeItsOwnMessage() {
        Map<CoreErrorCode, String> expected = new EnumMap<>(CoreErrorCode.class);
        // Inverts GROUPS into code-to-text. A code listed under two sentences would collapse into
        // one entry, which the size check below catches.
        GROUPS.forEach((text, codes) -> codes.forEach(code -> expected.put(code, text)));

        for (CoreErrorCode code : CoreErrorCode.values()) {
            // Every code gets a distinct message of its own, so a fallback that returned some
            // other code's text would fail.
            String own = "core says " + code;
            assertEquals(expected.getOrDefault(code, own),
                    SharedWorldProductService.userMessage(new CoreException(code, own)), code.name());
        }
        // 16 is the sum of the nine group sizes (1+2+2+2+1+2+2+1+3), so it holds only if no code
        // appears in two groups.
        assertEquals(16, expected.size());
    }
}
