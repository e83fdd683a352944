/*
 * Reports one device's presence for a user, with update and expiry times, connectivity candidates,
 * and replica snapshot ids in a string-keyed map.
 */
package dev.minonia.core.model;

import java.util.List;
import java.util.Map;

public record DevicePresence(
        String userId,
        String deviceId,
        String updatedAt,
        String expiresAt,
        List<ConnectivityCandidate> candidates,
        Map<String, String> replicaSnapshots
) {}
