/*
 * Configures backend transport: STUN URLs, bind addresses, gather and connect timeouts, a
 * forced-failure flag and a server-reflexive-only flag.
 */
package dev.minonia.core.model;

import java.util.List;

public record BackendTransportConfig(
        List<String> stunUrls,
        List<String> bindAddresses,
        long gatherTimeoutMillis,
        long connectTimeoutMillis,
        boolean forceConnectionFailure,
        boolean serverReflexiveOnly
) {
    public BackendTransportConfig {
        stunUrls = stunUrls == null ? List.of() : List.copyOf(stunUrls);
        // A null bind list defaults to one wildcard address with port 0, the same value defaults()
        // uses.
        bindAddresses = bindAddresses == null ? List.of("0.0.0.0:0") : List.copyOf(bindAddresses);
    }

    public static BackendTransportConfig defaults() {
        // Sets no STUN URLs, a 5,000 ms gather timeout and a 10,000 ms connect timeout, with both
        // flags off.
        return new BackendTransportConfig(List.of(), List.of("0.0.0.0:0"), 5_000, 10_000, false, false);
    }
}
