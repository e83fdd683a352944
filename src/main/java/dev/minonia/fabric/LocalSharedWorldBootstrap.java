/*
 * Starts a coordinator process under configRoot/local-coordinator and trusts its identity for the
 * world ids known locally. It then initializes and registers the account and widens that trust
 * with the worlds the coordinator lists for it. Each stage is reported through the status consumer
 * before it runs. The returned Result hands the running process to the caller. Any
 * RuntimeException along the way closes the process and is rethrown.
 */
package dev.minonia.fabric;

import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.process.CoordinatorProcessManager;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Starts the managed local coordinator and registers this device with it. */
final class LocalSharedWorldBootstrap {
    private final SharedWorldCoreClient core;
    private final FabricMinoNiaService worlds;
    private final Path executable;
    private final Path configRoot;
    private final Consumer<SharedWorldBootstrapStatus> status;

    LocalSharedWorldBootstrap(SharedWorldCoreClient core, FabricMinoNiaService worlds,
            Path executable, Path configRoot, Consumer<SharedWorldBootstrapStatus> status) {
        this.core = Objects.requireNonNull(core, "core");
        this.worlds = Objects.requireNonNull(worlds, "worlds");
        this.executable = Objects.requireNonNull(executable, "executable");
        this.configRoot = Objects.requireNonNull(configRoot, "configRoot");
        this.status = Objects.requireNonNull(status, "status");
    }

    Result start(String displayName) {
        status.accept(SharedWorldBootstrapStatus.starting(
                SharedWorldBootstrapStage.STARTING_COORDINATOR, "Starting local coordinator"));
        // The process gets its own directory under configRoot and a RUST_LOG value for its
        // logging.
        CoordinatorProcessManager coordinator = new CoordinatorProcessManager(executable,
                configRoot.resolve("local-coordinator"), Duration.ofSeconds(10), Duration.ofSeconds(5),
                Map.of("RUST_LOG", "sharedworld_core=info"));
        try {
            CoordinatorProcessManager.RuntimeInfo runtime = coordinator.start();
            status.accept(SharedWorldBootstrapStatus.starting(
                    SharedWorldBootstrapStage.CONNECTING_COORDINATOR, "Pinning local coordinator identity"));
            // A set merges ids that appear both locally and in the coordinator's membership list.
            Set<String> authorizedWorlds = new HashSet<>();
            worlds.listLocalWorlds().forEach(world -> authorizedWorlds.add(world.worldId()));
            // With no local worlds the coordinator is only pinned. Otherwise it is trusted for the
            // ids, sorted so the list order does not depend on HashSet iteration.
            if (authorizedWorlds.isEmpty()) {
                core.pinCoordinator(runtime.identity());
            } else {
                core.trustPeer(runtime.identity(), authorizedWorlds.stream().sorted().toList());
            }
            status.accept(SharedWorldBootstrapStatus.starting(
                    SharedWorldBootstrapStage.REGISTERING_DEVICE, "Loading account and registering this device"));
            // A null or blank name falls back to "Minecraft Player".
            core.initializeAccount(displayName == null || displayName.isBlank()
                    ? "Minecraft Player" : displayName);
            core.registerAccount(runtime.connection());
            // Membership ids are gathered after registration, because the account must be
            // registered with the coordinator first.
            core.listMinoNia(runtime.connection())
                    .forEach(world -> authorizedWorlds.add(world.worldId()));
            // Re-trust the coordinator with the shared worlds it reports for this account.
            if (!authorizedWorlds.isEmpty()) {
                core.trustPeer(runtime.identity(), authorizedWorlds.stream().sorted().toList());
            }
            // Connectivity options start empty. The authorized world ids are handed back as an
            // immutable copy.
            return new Result(coordinator, runtime.connection(), runtime.identity(),
                    new AutomaticConnectionOptions(List.of(), null, null, null),
                    Set.copyOf(authorizedWorlds));
        } catch (RuntimeException failure) {
            // Only RuntimeExceptions reach this cleanup; the process is closed before the
            // exception propagates, so no coordinator is left running on failure.
            coordinator.close();
            throw failure;
        }
    }

    record Result(CoordinatorProcessManager coordinatorProcess, CoordinatorConnection connection,
            DeviceIdentity coordinatorIdentity, AutomaticConnectionOptions connectivity,
            Set<String> authorizedWorlds) {}
}
