/*
 * Keeps the set of world IDs for which a coordinator device is trusted. Whenever the set is
 * non-empty at construction or grows later, the full list is sent sorted to
 * FabricMinoNiaService.trustPeer; with no initial worlds, the coordinator is pinned instead.
 */
package dev.minonia.fabric;

import dev.minonia.core.model.DeviceIdentity;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CoordinatorTrustAuthorizer {

    private final FabricMinoNiaService worlds;
    private final DeviceIdentity coordinatorIdentity;
    private final Set<String> allowedWorlds = ConcurrentHashMap.newKeySet();

    CoordinatorTrustAuthorizer(
            FabricMinoNiaService worlds,
            DeviceIdentity coordinatorIdentity,
            Collection<String> initiallyAllowed) {
        this.worlds = worlds;
        this.coordinatorIdentity = coordinatorIdentity;
        allowedWorlds.addAll(initiallyAllowed);
        // With no worlds to grant, the constructor pins the coordinator instead of sending an
        // empty trust list.
        if (allowedWorlds.isEmpty()) {
            worlds.pinCoordinator(coordinatorIdentity);
        } else {
            persist();
        }
    }

    /**
     * add returns false for an ID already present, so a duplicate causes no trustPeer call.
     * Synchronization keeps concurrent additions from sending their lists out of order.
     */
    synchronized void authorize(String worldId) {
        if (allowedWorlds.add(worldId)) {
            persist();
        }
    }

    synchronized void authorizeAll(Collection<String> worldIds) {
        if (allowedWorlds.addAll(worldIds)) {
            persist();
        }
    }

    private void persist() {
        // The list is sorted, so the same set always produces the same list.
        worlds.trustPeer(coordinatorIdentity, allowedWorlds.stream().sorted().toList());
    }
}
