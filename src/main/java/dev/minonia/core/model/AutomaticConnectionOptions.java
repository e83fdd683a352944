/*
 * Carries STUN URLs, a relay address and port, and a synchronization rate used for automatic
 * connections, all checked when the record is built.
 */
package dev.minonia.core.model;

import java.util.List;

public record AutomaticConnectionOptions(
        List<String> stunUrls,
        String relayAddress,
        Integer relayPort,
        Long synchronizationBytesPerSecond
) {
    /**
     * The three-argument form leaves the synchronization rate null, which passes validation.
     */
    public AutomaticConnectionOptions(List<String> stunUrls, String relayAddress, Integer relayPort) {
        this(stunUrls, relayAddress, relayPort, null);
    }

    public AutomaticConnectionOptions {
        // A null list becomes empty, and any other list is copied as unmodifiable, so later
        // changes to the caller's list do not show here. List.copyOf throws NullPointerException
        // if any URL is null.
        stunUrls = stunUrls == null ? List.of() : List.copyOf(stunUrls);
        // Relay address and port must be both null or both set. Giving only one throws
        // IllegalArgumentException.
        if ((relayAddress == null) != (relayPort == null)) {
            throw new IllegalArgumentException("relay address and port must be provided together");
        }
        if (synchronizationBytesPerSecond != null && synchronizationBytesPerSecond <= 0) {
            throw new IllegalArgumentException("synchronizationBytesPerSecond must be positive");
        }
    }

    public static AutomaticConnectionOptions directAndIce(List<String> stunUrls) {
        return new AutomaticConnectionOptions(stunUrls, null, null, null);
    }
}
