/*
 * Callback for published backend connection offers; NONE discards every offer.
 */
package dev.minonia.controlplane;

import dev.minonia.core.model.BackendConnectionOffer;

@FunctionalInterface
public interface BackendTransportObserver {
    BackendTransportObserver NONE = ignored -> {
    };

    void offerPublished(BackendConnectionOffer offer);
}
