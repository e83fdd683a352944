// Stand-in for Minecraft's Minecraft (the client), written for this project.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client: one per process. run() ticks it 20 times a second on the thread that calls it; each
 * tick runs the tasks queued with execute, fires END_CLIENT_TICK, ticks the screen and renders it
 * into a fresh recorder. The GUI is a fixed 480 x 300.
 */
public final class Minecraft implements Executor {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 300;
    private static final Logger LOGGER = LoggerFactory.getLogger("standin");
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    public volatile Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LevelStorageSource levelSource;
    private final User user;
    private final SkinManager skinManager = new SkinManager();
    private volatile ClientPacketListener connection;
    private volatile IntegratedServer singleplayerServer;
    private volatile GuiGraphicsExtractor lastRender = new GuiGraphicsExtractor();
    private volatile boolean running = true;

    /** Stand-in: the launcher creates the one client; saves live in GAMEDIR/saves. */
    public Minecraft(Path gameDir) {
        synchronized (Minecraft.class) {
            if (instance != null) throw new IllegalStateException("Minecraft is already running in this process");
            instance = this;
        }
        levelSource = LevelStorageSource.createDefault(gameDir.resolve("saves"));
        String name = System.getProperty("minonia.username", "Player");
        user = new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues the task for the start of the next tick, on the client thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in main loop: ticks until stop(), then leaves any open world (saving it). */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            runTick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long now = System.nanoTime();
            if (next > now) LockSupport.parkNanos(next - now);
            else next = now;
        }
        if (connection != null || singleplayerServer != null) disconnect();
    }

    private void runTick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            safely("a queued task", tasks.poll());
        }
        IntegratedServer server = singleplayerServer;
        if (server != null && connection == null && server.isReady()) {
            enterWorld(new ClientPacketListener("integrated server for " + server.getWorldData().getLevelName(), null));
        }
        safely("END_CLIENT_TICK", () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this));
        Screen current = screen;
        if (current != null) safely("the screen tick", current::tick);
        safely("rendering", this::renderScreen);
    }

    private static void safely(String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            LOGGER.error("Error in {}", what, e);
        }
    }

    /** Stand-in: draws the current screen into a fresh recorder, kept as the last render. */
    public void renderScreen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen current = screen;
        if (current != null) {
            current.extractBackground(graphics, -1, -1, 0);
            current.extractRenderState(graphics, -1, -1, 0);
        }
        lastRender = graphics;
    }

    /** Stand-in: what the last render drew. */
    public GuiGraphicsExtractor lastRender() {
        return lastRender;
    }

    /** Shows the screen (a null screen means the game itself, or a new title screen when no world is open). */
    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public void setScreenAndShow(Screen next) {
        setScreen(next);
        renderScreen();
    }

    /** Stand-in: opens the world folder in a new integrated server; the client enters it once it is ready. */
    public void startIntegratedServer(Path worldDir, WorldData data) {
        if (singleplayerServer != null || connection != null) throw new IllegalStateException("A world is already open");
        IntegratedServer server = new IntegratedServer(worldDir, data);
        singleplayerServer = server;
        try {
            server.start();
        } catch (RuntimeException e) {
            singleplayerServer = null;
            throw e;
        }
    }

    /** Stand-in: the client is now in a world through this connection (leaving any other world first). */
    public void enterWorld(ClientPacketListener connection) {
        if (this.connection != null) disconnect();
        level = new ClientLevel();
        player = new LocalPlayer();
        this.connection = connection;
        setScreen(null);
    }

    /** Leaves the world: closes the connection, and saves and stops the integrated server if any. */
    public void disconnectWithSavingScreen() {
        setScreen(new GenericMessageScreen(Component.literal("Saving world")));
        disconnect();
    }

    private void disconnect() {
        ClientPacketListener closing = connection;
        IntegratedServer server = singleplayerServer;
        connection = null;
        level = null;
        player = null;
        if (closing != null) closing.close();
        if (server != null) {
            server.halt(true);
            singleplayerServer = null;
        }
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    /** The stand-in has no resources, so the reload is already complete. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    /** Ends the main loop after the current tick. */
    public void stop() {
        running = false;
    }

    /** Stand-in: whether the main loop is still going (or has not started yet). */
    public boolean isRunning() {
        return running;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }
}
