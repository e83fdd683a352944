/*
 * Drives a client started on an empty game folder, with no Core reachable, through text commands.
 * Each command's output must name the expected screen. The walk opens each Home page and returns
 * with Esc, tries the header's tabs and the Settings route to the options screen, and ends by
 * quitting.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/** Start and Home navigation, with no Core reachable: the client runs and reads "Services offline". */
class HomeNavigationTest {
    @TempDir
    static Path game;

    /**
     * Runs one command and fails with the command and its full output unless that output contains
     * the expected text.
     */
    private static String expect(ClientLauncher client, String command, String expected) {
        String output = client.run(command);
        assertTrue(output.contains(expected), command + " gave: " + output);
        return output;
    }

    @Test
    void homeOpensEveryPageAndComesBack() {
        ClientLauncher client = ClientLauncher.start(game);
        expect(client, "screen", "FilaHomeScreen");
        expect(client, "screen", "Services offline");
        // Each row pairs a Home button label with the screen text its output must show; Player
        // opens the section titled Profile.
        String[][] pages = {
                {"Singleplayer", "FilaSelectWorldScreen"},
                {"Multiplayer", "FilaMultiplayerScreen"},
                {"Shared Worlds", "FilaMinoNiaScreen"},
                {"Friends", "FilaSectionScreen \"Friends\""},
                {"Cosmetics", "FilaSectionScreen \"Cosmetics\""},
                {"Settings", "FilaSettingsScreen"},
                {"Player", "FilaSectionScreen \"Profile\""}};
        for (String[] page : pages) {
            expect(client, "click " + page[0], page[1]);
            expect(client, "esc", "FilaHomeScreen");
        }
        // The header's Back and play tabs, and Minecraft's own options behind Settings.
        expect(client, "click Shared Worlds", "FilaMinoNiaScreen");
        expect(client, "click Multiplayer", "FilaMultiplayerScreen");
        // Esc from a page reached through a header tab returns to Shared Worlds, not to Home.
        expect(client, "esc", "FilaMinoNiaScreen");
        expect(client, "click Back", "FilaHomeScreen");
        expect(client, "click Settings", "FilaSettingsScreen");
        expect(client, "click Minecraft options", "OptionsScreen");
        expect(client, "esc", "FilaSettingsScreen");
        expect(client, "esc", "FilaHomeScreen");
        // Home with no exit target ignores Esc; Quit stops the client.
        expect(client, "esc", "FilaHomeScreen");
        client.run("click Quit");
        // The short wait gives Quit time to stop the client before isRunning is checked.
        client.run("wait 0.5");
        assertFalse(client.isRunning());
    }
}
