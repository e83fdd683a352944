/*
 * Drives one SharedWorld operation at a time through the Stage values, using one shared instance
 * whose status and pending fields the synchronized methods read and replace. There are three ways
 * to start: createNew generates a fresh local world and waits for it to load, convertCurrent
 * closes the world that is open, and convertSelected starts converting a closed save at once. The
 * end-of-tick handler added by register moves the first two forward. Once the new world has
 * loaded, it disconnects with saving. Once the client has neither a server nor a level, it reloads
 * resource packs and hands the save to a virtual-thread worker. The worker calls the backend
 * runtime and then sets COMPLETE itself, or routes the error to fail, which sets FAILED. Each of
 * these paths shows a result screen; acknowledge or the next start returns the status to IDLE.
 */
package dev.minonia.fabric;

import dev.minonia.controlplane.BackendDtos;
import dev.minonia.controlplane.BackendSharedWorldRuntime;
import dev.minonia.core.model.GameEnvironment;
import dev.minonia.diagnostics.FilamcDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;

public final class SharedWorldConversionCoordinator {
    /**
     * COMPLETE and FAILED are terminal, and requireIdle accepts them like IDLE, so a new operation
     * can start without an explicit acknowledge.
     */
    public enum Stage {IDLE, CREATING_MINECRAFT_WORLD, WAITING_FOR_WORLD, SAVING_WORLD, CONVERTING, COMPLETE, FAILED}

    /**
     * Published snapshot of progress: operationId links it to the diagnostics events, and worldId
     * is filled only when the stage is COMPLETE.
     */
    public record Status(Stage stage, String message, String operationId, String worldId) {}
    /**
     * In-flight operation. source is an absolute, normalized save path, directory is the save
     * folder name, and newlyGenerated makes the worker call createSharedWorld instead of
     * convertSingleplayer.
     */
    private record Pending(
        String operationId,
        String displayName,
        String directory,
        Path source,
        boolean newlyGenerated) {}

    private static final SharedWorldConversionCoordinator INSTANCE = new SharedWorldConversionCoordinator();
    /**
     * Always replaced with a new record, never changed in place, so a reader sees stage, message
     * and ids from the same moment.
     */
    private volatile Status status = new Status(Stage.IDLE, "Ready", null, null);
    /**
     * Non-null from the start of an operation until the worker finishes or fail runs; requireIdle
     * refuses a new start while it is set.
     */
    private volatile Pending pending;
    /**
     * Set when tick begins the resource reload so that step runs once per operation; it is reset
     * only on completion or in fail.
     */
    private boolean reloadStarted;

    private SharedWorldConversionCoordinator() {}

    public static SharedWorldConversionCoordinator instance() {return INSTANCE;}

    public void register() {
        // tick runs on the client thread after every client tick; without this registration,
        // createNew and convertCurrent would stay in WAITING_FOR_WORLD or SAVING_WORLD forever.
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    public synchronized Status status() {return status;}

    /**
     * All checks run before any field changes, so a refused request throws and leaves the
     * coordinator idle.
     */
    public synchronized void createNew(Minecraft minecraft, String displayName) {
        requireIdle();
        requireBackendReady();
        String name = requireName(displayName);
        String directory = uniqueDirectory(minecraft, name);
        String operationId = FilamcDiagnostics.operationId("create-sharedworld");
        // This path is computed from the chosen folder; once the world loads, tick replaces it
        // with the path the server actually reports.
        Path expected = minecraft.getLevelSource().getLevelPath(directory).toAbsolutePath().normalize();
        pending = new Pending(operationId, name, directory, expected, true);
        status = new Status(Stage.CREATING_MINECRAFT_WORLD, "Creating Minecraft world " + name, operationId, null);
        FilamcDiagnostics.current().event("world-lifecycle", "create-requested", operationId, Map.of(
            "display_name", name,
            "save_directory", directory,
            "save_path", expected));
        try {
            // The loaded world is not detected by this call returning: the stage moves to
            // WAITING_FOR_WORLD and tick watches for a server and a level.
            minecraft.createWorldOpenFlows().createFreshLevel(
                directory,
                new LevelSettings(name, GameType.SURVIVAL,
                    LevelSettings.DifficultySettings.DEFAULT, false,
                    WorldDataConfiguration.DEFAULT),
                WorldOptions.defaultWithRandomSeed(),
                WorldPresets::createNormalWorldDimensions,
                null);
            status = new Status(
                Stage.WAITING_FOR_WORLD,
                "Waiting for the new world to finish loading",
                operationId,
                null);
        } catch (RuntimeException exception) {
            // pending is already set at this point, so fail logs the error under this operation's
            // id and save path before clearing it.
            fail(minecraft, exception, "Minecraft could not create the world");
        }
    }

    /**
     * Needs an open integrated server and level, because the world is first saved and closed and
     * only then converted from disk.
     */
    public synchronized void convertCurrent(Minecraft minecraft) {
        requireIdle();
        requireBackendReady();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.level == null) {
            throw new IllegalStateException("A local singleplayer world must be open");
        }
        Path source = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path savesRoot = minecraft.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        // The worker later passes only the folder name to convertSingleplayer, so the save must
        // sit directly inside the saves root; a world stored anywhere else is refused here.
        if (!savesRoot.equals(source.getParent())) {
            throw new IllegalStateException(
                "Only ordinary local saves can be converted; this world is already managed outside the saves directory");
        }
        String directory = source.getFileName().toString();
        String name = requireName(server.getWorldData().getLevelName());
        String operationId = FilamcDiagnostics.operationId("convert-current-world");
        pending = new Pending(operationId, name, directory, source, false);
        status = new Status(Stage.SAVING_WORLD, "Saving and closing " + name, operationId, null);
        FilamcDiagnostics.current().event("world-conversion", "current-world-selected", operationId, Map.of(
            "display_name", name,
            "save_directory", directory,
            "save_path", source));
        // The disconnect saves and closes the world; tick continues once both the server and the
        // level are gone.
        minecraft.disconnectWithSavingScreen();
    }

    /**
     * Goes straight to CONVERTING with no save, close or resource reload step, so it relies on the
     * chosen save already being closed.
     */
    public synchronized void convertSelected(Minecraft minecraft, String directory, String displayName) {
        requireIdle();
        requireBackendReady();
        String name = requireName(displayName);
        Path source = minecraft.getLevelSource().getLevelPath(directory)
            .toAbsolutePath().normalize();
        String operationId = FilamcDiagnostics.operationId("convert-selected-world");
        pending = new Pending(operationId, name, directory, source, false);
        status = new Status(Stage.CONVERTING, "Converting " + name, operationId, null);
        FilamcDiagnostics.current().event("world-conversion", "save-selected", operationId, Map.of(
            "display_name", name,
            "save_directory", directory,
            "save_path", source));
        convertInWorker(minecraft, pending);
    }

    private synchronized void tick(Minecraft minecraft) {
        Pending operation = pending;
        if (operation == null) return;
        // Requires a level as well as a server, so the world has finished loading and not just
        // started its server.
        if (status.stage() == Stage.WAITING_FOR_WORLD
            && minecraft.getSingleplayerServer() != null
            && minecraft.level != null) {
            Path actual = minecraft.getSingleplayerServer()
                .getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // Rebuilt from the server's real world path so that the later steps use the folder
            // that was actually opened; newlyGenerated stays true.
            operation = new Pending(operation.operationId(), operation.displayName(),
                actual.getFileName().toString(), actual, true);
            pending = operation;
            status = new Status(Stage.SAVING_WORLD,
                "World created; saving and closing before registration",
                operation.operationId(), null);
            FilamcDiagnostics.current().event("world-lifecycle", "created-world-loaded",
                operation.operationId(), Map.of("save_path", actual));
            minecraft.disconnectWithSavingScreen();
            return;
        }
        // Both the server and the level being null means the disconnect has finished;
        // reloadStarted stops a second pass from starting another reload.
        if (status.stage() == Stage.SAVING_WORLD
            && minecraft.getSingleplayerServer() == null
            && minecraft.level == null && !reloadStarted) {
            reloadStarted = true;
            // Captured in a local variable so the reload callback converts this operation even
            // though pending may change before the callback runs.
            Pending closed = operation;
            status = new Status(Stage.CONVERTING,
                "World safely closed; creating the initial verified snapshot",
                operation.operationId(), null);
            FilamcDiagnostics.current().event("world-conversion", "world-closed",
                operation.operationId(), Map.of(
                    "save_path", operation.source(),
                    "level_dat_exists", Files.isRegularFile(
                        operation.source().resolve("level.dat"))));
            // The callback may run on any thread. A failure is routed to the client thread because
            // fail sets a screen, while success goes straight to the worker, which starts its own
            // thread.
            minecraft.reloadResourcePacks().whenComplete((ignored, exception) -> {
                if (exception != null) {
                    minecraft.execute(() -> fail(minecraft, exception, "Resource reload failed"));
                } else {
                    convertInWorker(minecraft, closed);
                }
            });
        }
    }

    /**
     * Backend calls run on a virtual thread so the client thread keeps ticking. The status changes
     * under this instance's lock, and screens are set through minecraft.execute.
     */
    private void convertInWorker(Minecraft minecraft, Pending operation) {
        Thread.startVirtualThread(() -> {
            long started = System.nanoTime();
            try {
                // Checked before contacting the backend, so a folder without level.dat fails here
                // and the backend is never called.
                if (!Files.isRegularFile(operation.source().resolve("level.dat"))) {
                    throw new IllegalStateException("The selected save is missing level.dat");
                }
                BackendSharedWorldRuntime runtime = MinoNiaMod.backendRuntime().orElseThrow(
                    () -> new IllegalStateException("The FILAMC backend runtime is not ready"));
                GameEnvironment environment =
                    new GameEnvironment("26.2", "0.19.5", null);
                // A newly generated world is registered from its full path; an existing save is
                // converted by its folder name inside the saves root.
                BackendDtos.World world = operation.newlyGenerated()
                    ? runtime.createSharedWorld(
                        operation.source(), operation.displayName(), environment)
                    : runtime.convertSingleplayer(
                        operation.directory(), operation.displayName(), environment);
                // The duration is nanoseconds divided by one million; for example, 2_500_000_000
                // ns is logged as 2500 ms.
                FilamcDiagnostics.current().event("world-conversion", "completed",
                    operation.operationId(), Map.of(
                        "world_id", world.worldId(),
                        "snapshot_id", value(world.canonicalSnapshotId()),
                        "membership_revision", world.membershipRevision(),
                        "duration_ms", (System.nanoTime() - started) / 1_000_000L));
                // Locked because this runs on the worker thread. Clearing pending and
                // reloadStarted is what lets requireIdle accept the next operation.
                synchronized (this) {
                    status = new Status(Stage.COMPLETE,
                        "SharedWorld created successfully", operation.operationId(),
                        world.worldId().toString());
                    pending = null;
                    reloadStarted = false;
                }
                minecraft.execute(() -> minecraft.setScreenAndShow(new SharedWorldOperationResultScreen(
                    new TitleScreen(), true,
                    "SharedWorld created", operation.displayName(),
                    world.worldId().toString(), operation.operationId())));
            } catch (Throwable exception) {
                // Catches Throwable, so even an Error moves the state to FAILED instead of leaving
                // the operation in CONVERTING.
                minecraft.execute(() -> fail(minecraft, exception, "World conversion failed"));
            }
        });
    }

    /**
     * Sets a screen, so callers that are off the client thread reach it through minecraft.execute.
     */
    private synchronized void fail(Minecraft minecraft, Throwable exception, String summary) {
        Pending operation = pending;
        // With no pending operation, a fresh id is minted so the failure can still be traced in
        // diagnostics.
        String operationId = operation == null
            ? FilamcDiagnostics.operationId("world-failure")
            : operation.operationId();
        FilamcDiagnostics.current().failure("world-conversion", "failed", operationId,
            exception, operation == null ? Map.of() : Map.of(
                "save_path", operation.source(),
                "display_name", operation.displayName()));
        status = new Status(Stage.FAILED, summary + ": " + safeMessage(exception),
            operationId, null);
        pending = null;
        reloadStarted = false;
        minecraft.setScreenAndShow(new SharedWorldOperationResultScreen(
            new TitleScreen(), false, summary, safeMessage(exception),
            null, operationId));
    }

    /**
     * Does nothing while an operation is in flight or the stage is not terminal, so it can never
     * reset a running operation.
     */
    public synchronized void acknowledge() {
        if (pending == null && (status.stage() == Stage.COMPLETE || status.stage() == Stage.FAILED)) {
            status = new Status(Stage.IDLE, "Ready", null, null);
        }
    }

    /**
     * Because && binds tighter than ||, this refuses when pending is set or when the stage is
     * something other than IDLE, COMPLETE or FAILED. A terminal status is then reset to IDLE.
     * Callers already hold the lock.
     */
    private void requireIdle() {
        if (pending != null || status.stage() != Stage.IDLE
            && status.stage() != Stage.COMPLETE && status.stage() != Stage.FAILED) {
            throw new IllegalStateException("Another SharedWorld operation is already running");
        }
        acknowledge();
    }

    /**
     * The bootstrap stage must be READY and a backend runtime must be present; the worker looks up
     * the runtime again when it runs.
     */
    private static void requireBackendReady() {
        var bootstrap = MinoNiaMod.bootstrapStatus();
        if (bootstrap.stage() != SharedWorldBootstrapStage.READY) {
            throw new IllegalStateException("MinoNia is unavailable: " + bootstrap.message());
        }
        if (MinoNiaMod.backendRuntime().isEmpty()) {
            throw new IllegalStateException("The FILAMC backend runtime is not ready");
        }
    }

    /**
     * For example, "My World!" becomes "my world!", then "my-world-", and the trimmed result is
     * "my-world". If that name is not acceptable, "my-world-2", "my-world-3" and so on are tried.
     * A name made only of symbols, such as "!!!", ends up empty and becomes "sharedworld".
     */
    private static String uniqueDirectory(Minecraft minecraft, String name) {
        String base = name.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9._-]+", "-").replaceAll("^-+|-+$", "");
        if (base.isBlank()) base = "sharedworld";
        String candidate = base;
        for (int suffix = 2; !minecraft.getLevelSource().isNewLevelIdAcceptable(candidate); suffix++) {
            candidate = base + "-" + suffix;
        }
        return candidate;
    }

    /**
     * null becomes the empty string, and the name is trimmed before the check. The 64-character
     * limit matches the name field's maximum length in the creation screen.
     */
    private static String requireName(String value) {
        String name = Objects.requireNonNullElse(value, "").trim();
        if (name.isEmpty() || name.length() > 64) {
            throw new IllegalArgumentException("World name must be 1-64 characters");
        }
        return name;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so the
     * status text is never empty.
     */
    private static String safeMessage(Throwable exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Map.of rejects null values, so a missing snapshot id is logged as "none" instead of
     * throwing.
     */
    private static String value(Object value) {
        return value == null ? "none" : String.valueOf(value);
    }
}
