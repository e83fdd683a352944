/*
 * Starts the Shared World Core sidecar when the mod initializes. It keeps the Core client, world
 * service and later-installed services in volatile static fields, which other code reads through
 * Optional getters. The required order is onInitialize, then installSessionAdapter, then
 * installProductService or installLocalProductService; installBackendRuntime needs only Core and
 * the world service. Each install method checks that its prerequisites were published and throws
 * IllegalStateException otherwise. A shared bootstrap status starts at STARTING_CORE and is
 * overwritten as callers report progress, and the Core process, the local coordinator and the
 * backend runtime each get a JVM shutdown hook that closes them.
 */
package dev.minonia.fabric;

import dev.minonia.controlplane.BackendSharedWorldRuntime;
import dev.minonia.controlplane.ClientEnvironment;
import dev.minonia.controlplane.ControlPlaneClient;
import dev.minonia.core.CoreException;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.CoordinatorConnection;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.process.CoordinatorProcessManager;
import dev.minonia.core.process.CoreProcessConfig;
import dev.minonia.core.process.CoreProcessManager;
import dev.minonia.core.process.SidecarExecutableLocator;
import dev.minonia.diagnostics.FilamcDiagnostics;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MinoNiaMod implements ModInitializer {
    public static final String MOD_ID = "minonia";
    private static final Logger LOGGER = LoggerFactory.getLogger("minonia");

    /**
     * Set only after the repository is initialized; coreProcessRunning reads it.
     */
    private static volatile CoreProcessManager processManager;
    /**
     * These fields are volatile so values written during initialization are seen by later readers
     * on other threads.
     */
    private static volatile SharedWorldCoreClient coreClient;
    private static volatile FabricMinoNiaService minoNiaService;
    private static volatile FabricSharedWorldSessionService sessionService;
    private static volatile SharedWorldProductService productService;
    /**
     * Assigned before the process starts, so it stays set even if startup fails afterward;
     * startAutomaticLocalMode reads it.
     */
    private static volatile Path coreExecutable;
    private static volatile CoordinatorProcessManager localCoordinator;
    private static volatile LocalSharedWorldBootstrap.Result localRuntime;
    private static volatile BackendSharedWorldRuntime backendRuntime;
    /**
     * Starts at STARTING_CORE. onInitialize replaces it with FAILED on a Core error, and client
     * bootstrap later writes READY or FAILED.
     */
    private static volatile SharedWorldBootstrapStatus bootstrapStatus =
            SharedWorldBootstrapStatus.starting(
                    SharedWorldBootstrapStage.STARTING_CORE,
                    "Starting Shared World Core");
    /**
     * A single instance is shared by the server lifecycle hooks, the world service and callers of
     * activityTracker.
     */
    private static final MinecraftWorldActivityTracker ACTIVITY_TRACKER = new MinecraftWorldActivityTracker();

    @Override
    public void onInitialize() {
        // The integrated server's world counts as open from its start until it has stopped.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> ACTIVITY_TRACKER.markActive(server.getWorldPath(LevelResource.ROOT)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVITY_TRACKER.markClosed(server.getWorldPath(LevelResource.ROOT)));
        FilamcDiagnostics.initialize(
                FabricLoader.getInstance().getGameDir(),
                System.getenv(),
                System.getProperties());
        // One operation id ties this startup's starting, ready and failed diagnostics events
        // together.
        String operationId = FilamcDiagnostics.operationId("core-startup");
        FilamcDiagnostics.current().event(
                "minecraft-bootstrap",
                "core-starting",
                operationId,
                Map.of(
                        "minecraft_version",
                        "26.2",
                        "loader_version",
                        "0.19.5",
                        "game_directory",
                        FabricLoader.getInstance().getGameDir()));
        // Computed outside the try so the failure event can report it.
        Path configRoot = configRoot();
        try {
            // A CoreException from locating, starting or initializing lands in the catch at the
            // end; other exception types are not caught here.
            Path executable = new SidecarExecutableLocator(configRoot).locate();
            coreExecutable = executable;
            // RUST_LOG sets the sidecar's log filter to debug when diagnostics are enabled and to
            // info otherwise.
            CoreProcessConfig config = new CoreProcessConfig(
                    List.of(executable.toString()),
                    configRoot.resolve("repository"),
                    Duration.ofSeconds(10),
                    Duration.ofSeconds(10),
                    Duration.ofSeconds(10),
                    Map.of(
                            "RUST_LOG",
                            FilamcDiagnostics.current().enabled()
                                    ? "sharedworld_core=debug"
                                    : "sharedworld_core=info"));
            CoreProcessManager manager = new CoreProcessManager(config);
            SharedWorldCoreClient client = manager.start();
            // The repository is initialized before any field is published, so coreClient() stays
            // empty unless startup fully succeeded. A failure here stops the started process.
            try {
                client.initializeRepository();
            } catch (CoreException exception) {
                manager.close();
                throw exception;
            }
            processManager = manager;
            coreClient = client;
            // Receives the same Core client and the shared activity tracker, with saves located
            // under the game directory.
            minoNiaService = new FabricMinoNiaService(
                    client,
                    new MinecraftSaveLocator(FabricLoader.getInstance().getGameDir()),
                    ACTIVITY_TRACKER);
            // Added only after a successful start; the hook closes the Core process when the JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(Thread.ofPlatform()
                    .name("sharedworld-core-shutdown")
                    .unstarted(manager::close));
            FilamcDiagnostics.current().event(
                    "minecraft-bootstrap",
                    "core-ready",
                    operationId,
                    Map.of(
                            "core_executable", executable,
                            "repository", configRoot.resolve("repository")));
            LOGGER.info("Shared Worlds local Core initialized");
        } catch (CoreException exception) {
            // The fields stay null after this. When the client bootstrap later runs,
            // installSessionAdapter throws, and the client's failure status replaces the one set
            // here.
            FilamcDiagnostics.current().failure(
                    "minecraft-bootstrap",
                    "core-failed",
                    operationId,
                    exception,
                    Map.of(
                            "config_root", configRoot,
                            "error_code", exception.code()));
            bootstrapStatus = new SharedWorldBootstrapStatus(
                    SharedWorldBootstrapStage.FAILED,
                    exception.getMessage(),
                    true);
            LOGGER.error(
                    "Shared Worlds Core is unavailable ({}): {}",
                    exception.code(),
                    exception.getMessage());
        }
    }

    /**
     * Empty until onInitialize has started the process and initialized the repository.
     */
    public static Optional<SharedWorldCoreClient> coreClient() {
        return Optional.ofNullable(coreClient);
    }

    public static Optional<FabricMinoNiaService> service() {
        return Optional.ofNullable(minoNiaService);
    }

    /**
     * Synchronized with the other install methods so installs do not interleave. coreClient is
     * read once into a local, and a second call replaces the previous session service.
     */
    public static synchronized FabricSharedWorldSessionService installSessionAdapter(
            MinecraftSessionAdapter adapter) {
        SharedWorldCoreClient client = coreClient;
        if (client == null) {
            throw new IllegalStateException("Shared World Core is unavailable");
        }
        FabricSharedWorldSessionService installed = new FabricSharedWorldSessionService(
                client,
                adapter,
                Duration.ofSeconds(30),
                Duration.ofSeconds(30));
        sessionService = installed;
        return installed;
    }

    public static Optional<FabricSharedWorldSessionService> sessionService() {
        return Optional.ofNullable(sessionService);
    }

    /**
     * Public form without a coordinator identity, so the product service gets a null trust
     * authorizer.
     */
    public static synchronized SharedWorldProductService installProductService(
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions connectivity) {
        return installProductService(coordinator, connectivity, null);
    }

    static synchronized SharedWorldProductService installProductService(
            CoordinatorConnection coordinator,
            AutomaticConnectionOptions connectivity,
            DeviceIdentity coordinatorIdentity) {
        // Both fields are read once into locals, so the null check and the construction see the
        // same values.
        FabricMinoNiaService worlds = minoNiaService;
        FabricSharedWorldSessionService sessions = sessionService;
        if (worlds == null || sessions == null) {
            throw new IllegalStateException(
                    "Shared World Core and Minecraft session adapter must be installed first");
        }
        // With an identity, trust starts with an empty list of authorized worlds, unlike the local
        // path, which passes the bootstrap's list.
        CoordinatorTrustAuthorizer trust = coordinatorIdentity == null
                ? null
                : new CoordinatorTrustAuthorizer(worlds, coordinatorIdentity, List.of());
        // Each world's working directory is resolved per call under the repository; for example,
        // world id abc in development maps to config/minonia/repository/worlds/abc/working.
        SharedWorldProductService installed = new SharedWorldProductService(
                worlds,
                sessions,
                coordinator,
                connectivity,
                Duration.ofSeconds(30),
                worldId -> configRoot()
                        .resolve("repository")
                        .resolve("worlds")
                        .resolve(worldId)
                        .resolve("working"),
                trust);
        // Replaces any product service installed earlier.
        productService = installed;
        return installed;
    }

    static synchronized SharedWorldProductService installLocalProductService(
            LocalSharedWorldBootstrap.Result local) {
        FabricMinoNiaService worlds = minoNiaService;
        FabricSharedWorldSessionService sessions = sessionService;
        if (worlds == null || sessions == null) {
            throw new IllegalStateException(
                    "Shared World Core and Minecraft session adapter must be installed first");
        }
        // Trust uses the local coordinator's identity and the worlds the local bootstrap already
        // authorized.
        CoordinatorTrustAuthorizer trust = new CoordinatorTrustAuthorizer(
                worlds,
                local.coordinatorIdentity(),
                local.authorizedWorlds());
        SharedWorldProductService installed = new SharedWorldProductService(
                worlds,
                sessions,
                local.connection(),
                local.connectivity(),
                Duration.ofSeconds(30),
                worldId -> configRoot()
                        .resolve("repository")
                        .resolve("worlds")
                        .resolve(worldId)
                        .resolve("working"),
                trust);
        // Stores the coordinator process and the whole result, so localRuntime() returns it after
        // install.
        localCoordinator = local.coordinatorProcess();
        localRuntime = local;
        productService = installed;
        // Every call adds another hook; each hook closes the coordinator process at JVM exit.
        Runtime.getRuntime().addShutdownHook(Thread.ofPlatform()
                .name("sharedworld-local-coordinator-shutdown")
                .unstarted(localCoordinator::close));
        return installed;
    }

    public static Optional<SharedWorldProductService> productService() {
        return Optional.ofNullable(productService);
    }

    static Optional<Path> coreExecutable() {
        return Optional.ofNullable(coreExecutable);
    }

    static Optional<LocalSharedWorldBootstrap.Result> localRuntime() {
        return Optional.ofNullable(localRuntime);
    }

    /**
     * Needs Core and the world service but not the session adapter, and it does not install a
     * product service itself.
     */
    public static synchronized BackendSharedWorldRuntime installBackendRuntime(
            ControlPlaneClient backend) {
        if (coreClient == null || minoNiaService == null) {
            throw new IllegalStateException("Shared World Core must be installed before backend runtime");
        }
        BackendSharedWorldRuntime installed =
                new BackendSharedWorldRuntime(coreClient, minoNiaService, backend);
        backendRuntime = installed;
        // The runtime is closed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread.ofPlatform()
                .name("sharedworld-backend-runtime-shutdown")
                .unstarted(installed::close));
        return installed;
    }

    public static Optional<BackendSharedWorldRuntime> backendRuntime() {
        return Optional.ofNullable(backendRuntime);
    }

    /**
     * False when Core never started or the process has since exited.
     */
    static boolean coreProcessRunning() {
        CoreProcessManager manager = processManager;
        return manager != null && manager.isRunning();
    }

    /**
     * A plain volatile write with no stage check; the last caller wins, so READY can replace
     * FAILED and the reverse.
     */
    static void updateBootstrapStatus(SharedWorldBootstrapStatus status) {
        bootstrapStatus = status;
    }

    public static SharedWorldBootstrapStatus bootstrapStatus() {
        return bootstrapStatus;
    }

    /**
     * Development keeps config/minonia as is. Other environments get a subfolder named by the
     * environment value, so their repositories stay separate.
     */
    private static Path configRoot() {
        Path root = FabricLoader.getInstance().getConfigDir().resolve("minonia");
        ClientEnvironment environment = ClientEnvironment.current();
        // For example, a non-development environment value of test gives config/minonia/test.
        return environment.development()
                ? root
                : root.resolve(environment.value());
    }

    /**
     * The same instance that the lifecycle hooks update and the world service was constructed
     * with.
     */
    public static MinecraftWorldActivityTracker activityTracker() {
        return ACTIVITY_TRACKER;
    }
}
