/*
 * Drives a running client through the Shared Worlds page using text commands sent through
 * client.run. Saves are made with LocalModeTest.save and converted through
 * SharedWorldProductService.convertSingleplayer. The page is then read back from the screen text
 * and from LocalModeTest.notice. The steps build on each other: two worlds are listed, searched
 * and selected, a third appears after Refresh status, and last a save is opened in Minecraft so
 * conversion is refused until its server stops.
 */
package dev.minonia.fabric;

import static dev.minonia.StandIns.await;
import static dev.minonia.StandIns.until;
import static dev.minonia.fabric.LocalModeTest.notice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.StandIns;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.GameEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import standin.host.ClientLauncher;

/**
 * Job 7 in mode 3: worlds converted through the product service, listed, searched, selected,
 * refreshed; a save open in Minecraft is not converted.
 */
class SharedWorldsListTest {
    /**
     * Static, so the game directory is shared by the whole class.
     */
    @TempDir
    static Path game;

    @Test
    void listSearchSelectAndRefresh() throws Exception {
        ClientLauncher client = StandIns.startClient(game, "minonia.controlPlane", "local");
        // Waits for the connected text before reading the product service, which orElseThrow
        // requires to be present.
        await(client::run, "FilaMC connected");
        SharedWorldProductService product = MinoNiaMod.productService().orElseThrow();
        for (String save : new String[] {"alpha", "beta", "gamma"}) {
            LocalModeTest.save(game, save);
        }
        // Only alpha and beta are converted here; gamma stays a plain save until the refresh
        // check.
        product.convertSingleplayer("alpha", "Alpha Base", GameEnvironment.unspecified());
        product.convertSingleplayer("beta", "Beta Farm", GameEnvironment.unspecified());
        // The first eight characters of the account's user id are what the page shows and searches
        // as the owner.
        String owner = MinoNiaMod.service().orElseThrow().accountIdentity().userId().substring(0, 8);

        client.run("click Shared Worlds");
        String page = await(client::run, "Beta Farm. Ready to host");
        assertTrue(page.contains("Alpha Base. Ready to host"), page);
        assertEquals("2 worlds are ready", notice(client));

        // Search by name, by owner, and for nothing.
        client.run("click Search MinoNia");
        // Typing ALPHA finds Alpha Base, so the name search ignores case.
        client.run("type ALPHA");
        page = client.run("screen");
        assertTrue(page.contains("Alpha Base") && !page.contains("Beta Farm"), page);
        // Each type command replaces the query; the owner prefix matches both worlds because one
        // account owns them.
        client.run("type " + owner);
        page = client.run("screen");
        assertTrue(page.contains("Alpha Base") && page.contains("Beta Farm"), page);
        client.run("type nobody");
        page = client.run("screen");
        assertTrue(page.contains("No worlds match your search") && !page.contains("Alpha Base"), page);
        // An empty query clears the filter before a card is selected.
        client.run("type ");

        // Selecting a world shows its detail line; its card carries the status label.
        client.run("click Beta Farm");
        // The detail line joins status, member count and owner with middle dots.
        assertEquals("Ready to host · 1 members · owner " + owner, notice(client));
        assertTrue(client.run("screen").contains("text \"Ready to host\""));

        // A world converted meanwhile shows up on Refresh status.
        product.convertSingleplayer("gamma", "Cave Town", GameEnvironment.unspecified());
        // Right after the conversion, the open page does not yet list Cave Town.
        assertFalse(client.run("screen").contains("Cave Town"));
        client.run("click Refresh status");
        await(client::run, "Cave Town. Ready to host");
        // The notice is polled separately, since it may update after the cards do.
        until(() -> notice(client), notice -> notice.contains("3 worlds are ready"));

        // A save open in Minecraft is refused by the mod's own guard until its server has stopped.
        Files.writeString(Files.createDirectories(game.resolve("saves/delta")).resolve("level.dat"), "{\"levelName\":\"Delta\"}");
        Minecraft minecraft = client.minecraft();
        // openWorld is queued on the client thread; the test then polls until the integrated
        // server exists and reports ready.
        minecraft.execute(() -> minecraft.createWorldOpenFlows().openWorld("delta", () -> { }));
        until(() -> minecraft.getSingleplayerServer() != null && minecraft.getSingleplayerServer().isReady());
        CoreException open = assertThrows(CoreException.class,
                () -> product.convertSingleplayer("delta", "Delta", GameEnvironment.unspecified()));
        assertTrue(open.getMessage().startsWith("Minecraft world must be fully closed"), open.getMessage());
        // After the disconnect, the integrated server reference becomes null and the same
        // conversion succeeds.
        minecraft.execute(minecraft::disconnectWithSavingScreen);
        until(() -> minecraft.getSingleplayerServer() == null);
        product.convertSingleplayer("delta", "Delta", GameEnvironment.unspecified());
        client.stop();
    }
}
