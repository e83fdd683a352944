/*
 * Validated transport settings: which candidate kind to publish, the ICE configuration, and
 * whether to request relay. Factories cover default, test and network-lab setups.
 */
package dev.minonia.controlplane;

import dev.minonia.core.model.BackendTransportConfig;

import java.util.List;
import java.util.Objects;

public record BackendTransportPolicy(
        String publishedCandidateKind,
        BackendTransportConfig ice,
        boolean requestRelay
) {
    public BackendTransportPolicy {
        // Null passes as the absent case; any string other than lan or direct throws.
        if (publishedCandidateKind != null
                && !publishedCandidateKind.equals("lan")
                && !publishedCandidateKind.equals("direct")) {
            throw new IllegalArgumentException("candidate kind must be lan, direct, or absent");
        }
        Objects.requireNonNull(ice, "ice");
    }

    public static BackendTransportPolicy defaults() {
        return new BackendTransportPolicy("lan", BackendTransportConfig.defaults(), true);
    }

    public static BackendTransportPolicy testOnly(String candidateKind, boolean forceIceFailure, boolean requestRelay) {
        return new BackendTransportPolicy(
                candidateKind,
                new BackendTransportConfig(List.of(), List.of("127.0.0.1:0"), 5_000L, 10_000L, forceIceFailure, false),
                requestRelay
        );
    }

    public static BackendTransportPolicy networkLab(String bindAddress, String stunUrl, boolean requestRelay) {
        return new BackendTransportPolicy(
                null,
                new BackendTransportConfig(List.of(stunUrl), List.of(bindAddress), 8_000L, 15_000L, false, true),
                requestRelay
        );
    }
}
