// Stand-in launcher for the Minecraft client with the Fabric loader, written for this project: it
// loads the mod's entrypoints, shows the title screen, ticks the client and runs text commands.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.server.IntegratedServer;

/**
 * One client per JVM. {@code ClientLauncher.start(gameDir)} starts it (entrypoints, title screen, the
 * tick loop on the "Render thread") and {@code run(line)} runs one command there and returns its
 * output: screen, click TEXT, type TEXT, esc, pause, wait SECONDS, quit. {@code stop()} ends the
 * client without leaving the JVM; {@code main} reads commands from standard input and exits the JVM
 * with System.exit(0) on quit, at the end of input, or when the game quits itself.
 */
public final class ClientLauncher {
    private static final String COMMANDS = "screen, click TEXT, type TEXT, esc, pause, wait SECONDS, quit";
    private static ClientLauncher current;

    private final Path gameDir;
    private final Minecraft minecraft;
    private final Thread clientThread;
    private volatile Runnable whenStopped = () -> { };

    private ClientLauncher(Path gameDir) {
        this.gameDir = gameDir;
        FabricLoader.initialize(gameDir);
        minecraft = new Minecraft(gameDir);
        CompletableFuture<Void> started = new CompletableFuture<>();
        clientThread = Thread.ofPlatform().name("Render thread").start(() -> {
            try {
                runEntrypoints();
                minecraft.setScreen(new TitleScreen());
                started.complete(null);
            } catch (Throwable failure) {
                started.completeExceptionally(failure);
                return;
            }
            minecraft.run();
            whenStopped.run();
        });
        started.join();
        // Two ticks: the tasks queued while the first screen opened have run.
        onClient(() -> "");
        onClient(() -> "");
    }

    /** Starts the client for GAMEDIR, or returns the one already running for it. */
    public static synchronized ClientLauncher start(Path gameDir) {
        Path dir = gameDir.toAbsolutePath().normalize();
        if (current == null) {
            current = new ClientLauncher(dir);
        } else if (!current.gameDir.equals(dir) || !current.isRunning()) {
            throw new IllegalStateException("This JVM already ran a client for " + current.gameDir);
        }
        return current;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public boolean isRunning() {
        return clientThread.isAlive() && minecraft.isRunning();
    }

    /** Stops the client loop (leaving any open world, saved) and waits for it; the JVM keeps running. */
    public void stop() {
        minecraft.stop();
        try {
            clientThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one command line; returns what it prints. wait sleeps on the calling thread, the rest run on the client thread. */
    public String run(String line) {
        String trimmed = line.strip();
        int space = trimmed.indexOf(' ');
        String command = space < 0 ? trimmed : trimmed.substring(0, space);
        String argument = space < 0 ? "" : trimmed.substring(space + 1).strip();
        return switch (command) {
            case "" -> "";
            case "screen" -> onClient(this::describeScreen);
            case "click" -> onClient(() -> click(argument));
            case "type" -> onClient(() -> type(argument));
            case "esc" -> onClient(this::escape);
            case "pause" -> onClient(this::pause);
            case "wait" -> waitSeconds(argument);
            case "quit" -> {
                stop();
                yield "client stopped";
            }
            default -> "unknown command: " + command + " (commands: " + COMMANDS + ")";
        };
    }

    private String onClient(Supplier<String> action) {
        if (Thread.currentThread() == clientThread) return action.get();
        if (!isRunning()) return "the client has stopped";
        CompletableFuture<String> result = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                result.complete(action.get());
            } catch (RuntimeException failure) {
                result.complete("error: " + failure);
            }
        });
        return result.completeOnTimeout("no answer from the client thread within 60 s", 60, TimeUnit.SECONDS).join();
    }

    private String describeScreen() {
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.append("screen none (in game)\n");
        } else {
            minecraft.renderScreen();
            out.append("screen ").append(screen.getClass().getName())
                    .append(" \"").append(screen.getTitle().getString()).append("\"\n");
            for (AbstractWidget widget : screen.widgets()) out.append("  widget ").append(describe(widget)).append('\n');
            for (GuiGraphicsExtractor.DrawnText text : minecraft.lastRender().texts()) {
                out.append("  text \"").append(text.text()).append("\" at ").append(text.x()).append(',').append(text.y()).append('\n');
            }
        }
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (minecraft.getConnection() != null) {
            out.append("world: ").append(minecraft.getConnection().describe());
            if (server != null && server.isPublished()) out.append(", published on LAN port ").append(server.getPort());
        } else if (server != null) {
            out.append("world: loading ").append(server.getWorldData().getLevelName());
        } else {
            out.append("world: none");
        }
        return out.toString();
    }

    private static String describe(AbstractWidget widget) {
        return widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\""
                + (widget.active ? "" : " inactive")
                + (widget instanceof EditBox box ? " value=\"" + box.getValue() + "\"" : "")
                + (widget.isFocused() ? " focused" : "");
    }

    private String screenName() {
        Screen screen = minecraft.screen;
        return screen == null ? "in game" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }

    /** Presses the first active widget whose label contains the text (an EditBox gets the focus). */
    private String click(String text) {
        Screen screen = minecraft.screen;
        if (text.isEmpty()) return "usage: click TEXT";
        if (screen == null) return "no screen is open";
        List<AbstractWidget> matches = screen.widgets().stream()
                .filter(widget -> widget.getMessage().getString().contains(text)).toList();
        if (matches.isEmpty()) return "no widget labelled \"" + text + "\" on " + screenName();
        AbstractWidget target = matches.stream().filter(widget -> widget.active).findFirst().orElse(null);
        if (target == null) return describe(matches.getFirst()) + " is inactive; nothing pressed";
        String pressed = describe(target);
        if (target instanceof AbstractButton button) {
            button.onPress(InputWithModifiers.NONE);
        } else {
            screen.setFocused(target);
        }
        return "clicked " + pressed + " -> " + screenName();
    }

    /** Sets the value of the focused EditBox, else the first one, as typing would (the responder hears it). */
    private String type(String text) {
        Screen screen = minecraft.screen;
        if (screen == null) return "no screen is open";
        EditBox box = screen.getFocused() instanceof EditBox focused ? focused : screen.widgets().stream()
                .filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElse(null);
        if (box == null) return "no text field on " + screenName();
        screen.setFocused(box);
        box.setValue(text);
        return "typed into " + describe(box);
    }

    private String escape() {
        Screen screen = minecraft.screen;
        if (screen == null) return minecraft.level == null ? "no screen is open" : pause();
        if (!screen.shouldCloseOnEsc()) return "Esc does nothing on " + screenName();
        screen.onClose();
        return "closed -> " + screenName();
    }

    private String pause() {
        if (minecraft.level == null) return "no world is open";
        minecraft.setScreen(new PauseScreen());
        return "paused -> " + screenName();
    }

    private static String waitSeconds(String seconds) {
        try {
            Thread.sleep((long) (Double.parseDouble(seconds) * 1000));
            return "waited " + seconds + " s";
        } catch (NumberFormatException e) {
            return "usage: wait SECONDS";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "wait interrupted";
        }
    }

    /** The loader's part: every mod's "main" entrypoints, then every "client" entrypoint. */
    private static void runEntrypoints() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        if (mods.isEmpty()) throw new IllegalStateException("No fabric.mod.json on the classpath");
        for (String kind : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                for (String className : entrypoints(mod, kind)) {
                    Object entrypoint = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) ((ModInitializer) entrypoint).onInitialize();
                    else ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return List.of();
        List<String> classes = new ArrayList<>();
        for (JsonElement entry : all.getAsJsonArray(kind)) {
            classes.add(entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("value").getAsString());
        }
        return classes;
    }

    /** stubs/client.sh GAMEDIR: commands on standard input, one a line, each echoed with its output. */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ClientLauncher GAMEDIR   (commands on standard input: " + COMMANDS + ")");
            System.exit(2);
        }
        ClientLauncher client;
        try {
            client = start(Path.of(args[0]));
        } catch (RuntimeException failure) {
            System.err.println("The client could not start:");
            failure.printStackTrace();
            System.exit(1);
            return;
        }
        // If the game quits itself (the Quit button), leave the JVM too, as the real game does.
        client.whenStopped = () -> Thread.ofPlatform().start(() -> System.exit(0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.strip().equals("quit")) break;
            String output = client.run(line);
            if (!output.isEmpty()) System.out.println(output);
        }
        client.whenStopped = () -> { };
        client.stop();
        System.out.println("client stopped");
        System.exit(0);
    }
}
