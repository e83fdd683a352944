package dev.minonia.fabric;

import static dev.minonia.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/** Create, convert and convert-current in backend mode, through the UI as a user runs them. */
class BackendWorldFlowsTest {
    @TempDir
    static Path game;
    static final StandIns standIns = new StandIns();
    static ClientLauncher client;

    @BeforeAll
    static void start() {
        client = StandIns.startClient(game, "minonia.backend.url", standIns.backend());
    }

    @AfterAll
    static void stop() {
        client.stop();
        standIns.close();
    }

    /**
     * An empty expected text matches any output; callers use it where the next screen is awaited
     * separately.
     */
    static String run(String command, String expected) {
        String output = client.run(command);
        assertTrue(output.contains(expected), command + " gave: " + output);
        return output;
    }

    /** The result page: "SharedWorld created" with a world id that the backend lists; Done goes Home. */
    static UUID created(String name) throws Exception {
        // The result page appears only once creation finishes, so it is awaited instead of read
        // once.
        String result = await(client::run, "SharedWorld created");
        assertTrue(result.contains("text \"" + name + "\""), result);
        // The id is a 36-character UUID in lowercase hex with hyphens.
        Matcher id = Pattern.compile("text \"World ([0-9a-f-]{36})\"").matcher(result);
        assertTrue(id.find(), result);
        UUID world = UUID.fromString(id.group(1));
        assertTrue(MinoNiaMod.backendRuntime().orElseThrow().listWorlds().stream()
                .anyMatch(w -> w.worldId().equals(world) && w.name().equals(name)));
        run("click Done", "FilaHomeScreen");
        return world;
    }

    static void save(String folder, String name, boolean open) throws Exception {
        Path save = game.resolve("saves").resolve(folder);
        Files.createDirectories(save);
        Files.writeString(save.resolve("level.dat"), "{\"levelName\":\"" + name + "\",\"lastPlayed\":1}");
        // An empty session.lock marks the save as open, which the conversion list shows as an
        // inactive card.
        if (open) Files.writeString(save.resolve("session.lock"), "");
    }

    @Test
    void createASharedWorld() throws Exception {
        run("click Shared Worlds", "FilaMinoNiaScreen");
        run("click Create world", "SharedWorldCreationScreen");
        run("click Create as SharedWorld", "SharedWorldCreationScreen");
        // Creating with an empty name stays on the creation screen and shows the length rule.
        run("screen", "World name must be 1-64 characters");
        run("type Harbor Town", "value=\"Harbor Town\"");
        run("click Create as SharedWorld", "");
        created("Harbor Town");
        // The stand-in Minecraft created, saved and closed it under saves/.
        assertTrue(Files.isRegularFile(game.resolve("saves/harbor-town/level.dat")));
        run("screen", "world: none");
    }

    @Test
    void convertASavedWorld() throws Exception {
        // Seven saves are written so the list spans more than one page.
        for (int i = 1; i <= 6; i++) save("orchard-" + i, "Orchard " + i, false);
        save("busy", "Busy Farm", true);
        // Kept to show that conversion leaves the local level.dat byte for byte unchanged.
        byte[] original = Files.readAllBytes(game.resolve("saves/orchard-6/level.dat"));
        run("click Shared Worlds", "FilaMinoNiaScreen");
        run("click Convert world", "SharedWorldConversionScreen");
        // Every save is listed across the pages; the open (locked) one cannot be pressed.
        Set<String> listed = new HashSet<>();
        String page = await(client::run, "Select a closed local world");
        for (int pages = 1; ; pages++) {
            // A card's label is its text up to the first period, and inactive marks a card that
            // cannot be pressed.
            Matcher card = Pattern.compile("widget FilaActionCard \"([^.\"]+)\\.[^\"]*\"( inactive)?").matcher(page);
            while (card.find()) listed.add(card.group(1) + (card.group(2) == null ? "" : " (inactive)"));
            // The last page has Next disabled; reaching it on the first page would mean everything
            // fit on one page.
            if (page.contains("\"Next\" inactive")) {
                assertTrue(pages > 1);
                break;
            }
            // After clicking Next, the screen dump is taken as the new page.
            page = run("click Next", "SharedWorldConversionScreen") + client.run("screen");
        }
        assertTrue(listed.containsAll(Set.of("Orchard 1", "Orchard 2", "Orchard 3", "Orchard 4", "Orchard 5",
                "Orchard 6", "Busy Farm (inactive)")), listed.toString());
        while (!client.run("screen").contains("Orchard 6")) run("click Previous", "SharedWorldConversionScreen");
        run("click Orchard 6", "SharedWorldConversionScreen");
        run("screen", "Ready: Orchard 6 (save folder orchard-6)");
        run("click Convert selected", "");
        created("Orchard 6");
        assertEquals(new String(original), Files.readString(game.resolve("saves/orchard-6/level.dat")));
    }

    @Test
    void convertTheOpenWorld() throws Exception {
        save("lakeside", "Lakeside", false);
        run("click Singleplayer", "FilaSelectWorldScreen");
        run("click Lakeside", "");
        await(client::run, "world: integrated server for Lakeside");
        run("pause", "PauseScreen");
        // Choosing No in the confirmation must lead back to the pause screen without converting.
        run("click Convert to SharedWorld", "ConfirmScreen");
        run("click No", "PauseScreen");
        run("click Convert to SharedWorld", "ConfirmScreen");
        run("click Yes", "");
        created("Lakeside");
        run("screen", "world: none");
        // Converting the open world keeps its local save.
        assertTrue(Files.isRegularFile(game.resolve("saves/lakeside/level.dat")));
    }
}
