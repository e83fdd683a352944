/*
 * Wires the Shared Worlds client when Fabric starts the client. After the conversion coordinator
 * registers, it installs the Minecraft session adapter and then picks one of three bootstrap
 * paths. Backend system properties select a remote control-plane backend; otherwise a deployment
 * config selects a configured coordinator; otherwise a local coordinator is started automatically.
 * Each path reports its outcome through MinoNiaMod.updateBootstrapStatus, and a RuntimeException
 * becomes a FAILED status with a player-facing message instead of stopping the game. Afterwards a
 * screen hook adds a conversion button to the singleplayer pause menu and replaces the first title
 * screen with the mod's own screen.
 */
package dev.minonia.fabric;

import dev.minonia.controlplane.BackendAuthenticationSource;
import dev.minonia.controlplane.BackendConfig;
import dev.minonia.controlplane.BackendSharedWorldRuntime;
import dev.minonia.controlplane.FilamcSession;
import dev.minonia.controlplane.HttpControlPlaneClient;
import dev.minonia.core.SharedWorldCoreClient;
import dev.minonia.core.model.AccountRecord;
import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.diagnostics.FilamcDiagnostics;
import dev.minonia.fabric.ui.FilaHomeScreen;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MinoNiaClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("minonia");
    /**
     * Flips once, on the first title screen, so the automatic redirect into the mod's screen
     * happens only one time per run even though the title screen is initialized again whenever the
     * player returns to it.
     */
    private static final AtomicBoolean FIRST_TITLE_SCREEN_HANDLED = new AtomicBoolean();

    @Override
    public void onInitializeClient() {
        // Runs before the bootstrap try block, so it happens even when bootstrap later fails.
        SharedWorldConversionCoordinator.instance().register();
        try {
            // This throws IllegalStateException when MinoNiaMod.onInitialize did not start
            // Core. The catch below then marks bootstrap FAILED. Both product-service installers
            // also require this adapter to be installed first.
            MinoNiaMod.installSessionAdapter(new IntegratedMinecraftSessionAdapter(Minecraft.getInstance()));
            // An empty result means no backend settings were found in the system properties, and
            // the code falls through to the deployment-coordinator or local path.
            Optional<BackendConfig> backendConfig = BackendConfig.from(System.getProperties());
            if (backendConfig.isPresent()) {
                HttpControlPlaneClient backend = new HttpControlPlaneClient(backendConfig.get());
                // installBackendRuntime throws IllegalStateException unless Core and the world
                // service were published by MinoNiaMod.onInitialize; the catch below turns that
                // into a FAILED status.
                BackendSharedWorldRuntime runtime = MinoNiaMod.installBackendRuntime(backend);
                // Credentials come from the process environment, combined with the backend
                // config's development account and environment.
                BackendAuthenticationSource authenticationSource =
                        BackendAuthenticationSource.fromEnvironment(
                                System.getenv(),
                                backendConfig.get().developmentAccount(),
                                backendConfig.get().environment());
                // The display name is null when MINONIA_ACCOUNT_DISPLAY_NAME is unset. The
                // device name falls back to "Minecraft device".
                runtime.bootstrap(
                        authenticationSource,
                        System.getenv().get("MINONIA_ACCOUNT_DISPLAY_NAME"),
                        System.getenv().getOrDefault("MINONIA_DEVICE_NAME", "Minecraft device"));
                // Read only after bootstrap returns, so the diagnostics event, the status message
                // and the log line all describe the authenticated session.
                FilamcSession session = runtime.currentSession();
                FilamcDiagnostics.current().event(
                        "minecraft-bootstrap",
                        "backend-session-ready",
                        FilamcDiagnostics.operationId("authentication"),
                        Map.of(
                                "account_id",
                                session.accountId(),
                                "username",
                                session.username(),
                                "device_id",
                                session.deviceId(),
                                "sharedworld_device_id",
                                session.sharedworldDeviceId(),
                                "authentication_state",
                                session.state()));
                // The username goes into the status text; for example, a session for Steve yields
                // "FILAMC authenticated as Steve".
                MinoNiaMod.updateBootstrapStatus(new SharedWorldBootstrapStatus(
                        SharedWorldBootstrapStage.READY,
                        "FILAMC authenticated as " + session.username(),
                        false));
                LOGGER.info("FILAMC authenticated as {} ({})", session.username(), session.accountId());
                // Only the backend path starts the test driver; the coordinator and local paths
                // never call it.
                SharedWorldTestDriver.startIfEnabled();
            } else {
                // When no deployment config exists, startAutomaticLocalMode runs instead, and that
                // method catches its own failures.
                SharedWorldDeploymentConfig.from(System.getProperties()).ifPresentOrElse(
                        config -> {
                            // Null when the config has no coordinator public key, in which case
                            // installProductService builds no trust authorizer.
                            DeviceIdentity coordinatorIdentity = bootstrapConfiguredCoordinator(config);
                            MinoNiaMod.installProductService(
                                    config.coordinator(),
                                    config.connectivity(),
                                    coordinatorIdentity);
                            MinoNiaMod.updateBootstrapStatus(new SharedWorldBootstrapStatus(
                                    SharedWorldBootstrapStage.READY,
                                    "Connected to configured coordinator",
                                    false));
                            LOGGER.info("Shared Worlds product services connected to the configured coordinator");
                        },
                        MinoNiaClient::startAutomaticLocalMode);
            }
        } catch (RuntimeException exception) {
            // Catches failures from installSessionAdapter, the backend path and the
            // configured-coordinator lambda; failures inside startAutomaticLocalMode are handled
            // by that method's own catch.
            failBootstrap(exception);
        }

        // Registered after the try/catch, so the screen hooks work whether or not bootstrap
        // succeeded; the handler runs on every screen initialization.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // getSingleplayerServer is non-null only while an integrated world is running, so the
            // button appears only on a singleplayer pause menu, not on a remote server's.
            if (screen instanceof PauseScreen && client.getSingleplayerServer() != null) {
                // Adds a 160 by 20 button at (8, 8); pressing it opens a confirmation dialog whose
                // callback receives the player's choice.
                Screens.getWidgets(screen).add(Button.builder(
                        Component.literal("Convert to SharedWorld"),
                        ignored -> client.setScreenAndShow(new ConfirmScreen(
                                confirmed -> {
                                    // On decline, and after a failed start below, the player
                                    // returns to the same pause screen instance that hosted the
                                    // button.
                                    if (confirmed) {
                                        try {
                                            // Only a RuntimeException is caught here; it is logged
                                            // and the pause screen is shown again so the player is
                                            // not left on the dialog.
                                            SharedWorldConversionCoordinator.instance().convertCurrent(client);
                                        } catch (RuntimeException failure) {
                                            LOGGER.error("Could not begin current-world conversion", failure);
                                            client.setScreenAndShow(screen);
                                        }
                                    } else {
                                        client.setScreenAndShow(screen);
                                    }
                                },
                                Component.literal("Convert this world to a SharedWorld?"),
                                Component.literal("Minecraft will save and close it first. The original save will remain intact."))))
                        .bounds(8, 8, 160, 20)
                        .build());
            }
            // Every screen other than the title screen stops here, after the pause-menu check
            // above.
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            if (FIRST_TITLE_SCREEN_HANDLED.compareAndSet(false, true)) {
                // Deferred with client.execute so the switch runs as a later client task rather
                // than inside the current screen initialization.
                client.execute(() -> {
                    // In verification mode the reference screen opens with the title screen as its
                    // parent; otherwise the home screen opens with a null parent.
                    if (automaticScreenVerificationEnabled()) {
                        LOGGER.info("Opening MinoNia for runtime verification");
                        client.setScreenAndShow(new MinoNiaReferenceScreen(screen));
                    } else {
                        client.setScreenAndShow(new FilaHomeScreen(null));
                    }
                });
            }
        });
    }

    /**
     * Returns the pinned coordinator identity, or null when no public key is configured. Throws
     * IllegalStateException if Core did not start; the caller's catch handles that.
     */
    private static DeviceIdentity bootstrapConfiguredCoordinator(
            SharedWorldDeploymentConfig config) {
        if (config.coordinatorPublicKey() == null) {
            return null;
        }
        SharedWorldCoreClient core = MinoNiaMod.coreClient()
                .orElseThrow(() -> new IllegalStateException("Shared World Core is unavailable"));
        // Built from the configured device id and public key, and stamped with the current time as
        // an ISO-8601 string via Instant.toString.
        DeviceIdentity coordinatorIdentity = new DeviceIdentity(
                1,
                config.coordinator().expectedDeviceId(),
                config.coordinatorPublicKey(),
                Instant.now().toString());
        // Pinned before registerAccount and registerDevice, which both address
        // config.coordinator().
        core.pinCoordinator(coordinatorIdentity);
        // The display name falls back from MINONIA_ACCOUNT_DISPLAY_NAME to the user.name property
        // to "Minecraft Player", so unlike on the backend path it is never null.
        core.initializeAccount(System.getenv().getOrDefault(
                "MINONIA_ACCOUNT_DISPLAY_NAME",
                System.getProperty("user.name", "Minecraft Player")));
        AccountRecord account = core.registerAccount(config.coordinator());
        DeviceIdentity localDevice = core.deviceIdentity();
        // The local device is registered only when the account's device map lacks its id, so a
        // repeat launch with the same identity skips registration.
        if (!account.devices().containsKey(localDevice.deviceId())) {
            core.registerDevice(localDevice, "Minecraft device", config.coordinator());
        }
        return coordinatorIdentity;
    }

    private static void startAutomaticLocalMode() {
        // parseBoolean is true only for "true" in any case. The default therefore enables local
        // mode, while a value such as "1" or "yes" disables it and records a FAILED status.
        if (!Boolean.parseBoolean(System.getProperty("minonia.local.enabled", "true"))) {
            MinoNiaMod.updateBootstrapStatus(new SharedWorldBootstrapStatus(
                    SharedWorldBootstrapStage.FAILED,
                    "Local coordinator automation is disabled and no deployment coordinator is configured",
                    true));
            return;
        }
        try {
            // Each of the three lookups throws IllegalStateException when onInitialize did not
            // finish, and the catch maps that to FAILED.
            SharedWorldCoreClient core = MinoNiaMod.coreClient()
                    .orElseThrow(() -> new IllegalStateException("Shared World Core is unavailable"));
            FabricMinoNiaService worlds = MinoNiaMod.service()
                    .orElseThrow(() -> new IllegalStateException("Shared Worlds service is unavailable"));
            Path executable = MinoNiaMod.coreExecutable()
                    .orElseThrow(() -> new IllegalStateException("Shared World Core executable is unavailable"));
            // Uses config/minonia directly rather than the environment-specific root from
            // MinoNiaMod, and receives updateBootstrapStatus as a callback.
            LocalSharedWorldBootstrap bootstrap = new LocalSharedWorldBootstrap(
                    core,
                    worlds,
                    executable,
                    FabricLoader.getInstance().getConfigDir().resolve("minonia"),
                    MinoNiaMod::updateBootstrapStatus);
            // The user.name property is passed to start, falling back to "Minecraft Player".
            LocalSharedWorldBootstrap.Result local = bootstrap.start(
                    System.getProperty("user.name", "Minecraft Player"));
            // installLocalProductService also adds a shutdown hook that closes the local
            // coordinator process.
            MinoNiaMod.installLocalProductService(local);
            MinoNiaMod.updateBootstrapStatus(new SharedWorldBootstrapStatus(
                    SharedWorldBootstrapStage.READY,
                    "Local Shared Worlds environment is ready",
                    false));
            LOGGER.info("Shared Worlds automatic local environment is ready");
        } catch (RuntimeException exception) {
            failBootstrap(exception);
        }
    }

    /**
     * Gives the status a player-facing message, while the log keeps the full exception and its
     * stack trace.
     */
    private static void failBootstrap(RuntimeException exception) {
        String message = bootstrapFailureMessage(exception);
        MinoNiaMod.updateBootstrapStatus(new SharedWorldBootstrapStatus(
                SharedWorldBootstrapStage.FAILED,
                message,
                true));
        LOGGER.error("Shared Worlds product bootstrap failed", exception);
    }

    private static String bootstrapFailureMessage(RuntimeException exception) {
        // A null message falls back to the class name; for example, an IllegalStateException
        // without text yields "IllegalStateException".
        String message = exception.getMessage() == null
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
        // Checked first, so a message containing both this phrase and a token phrase gets the
        // identity explanation.
        if (message.contains("identity is immutable once registered")) {
            return "This development account is linked to another local SharedWorld identity. "
                    + "Reuse that instance or reset the local development backend before creating worlds.";
        }
        // For example, "bootstrap token is invalid", or any text containing "already consumed",
        // becomes the press-Play-again advice; other messages pass through unchanged.
        if (!message.contains("bootstrap token is invalid")
                && !message.contains("already consumed")) {
            return message;
        }
        return "The launcher sign-in handoff expired or was already used. "
                + "Close Minecraft and press Play again.";
    }

    private static boolean automaticScreenVerificationEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case,
        // and the environment variable is checked the same way; either one enables verification.
        return Boolean.getBoolean("minonia.test.openScreen")
                || "true".equalsIgnoreCase(System.getenv("MINONIA_TEST_OPEN_SCREEN"));
    }
}
