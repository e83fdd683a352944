package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ClientLauncher;

/**
 * -Dminonia.test.openScreen=true opens the reference screen on the first title screen, and the
 * development diagnostics log the start.
 */
class RuntimeVerificationTest {
    @TempDir
    static Path game;

    @Test
    void firstTitleScreenOpensTheReferenceScreen() throws Exception {
        System.setProperty("minonia.test.openScreen", "true");
        System.setProperty("filamc.environment", "development");
        ClientLauncher client = ClientLauncher.start(game);
        String first = client.run("screen");
        assertTrue(first.contains("MinoNiaReferenceScreen"), first);
        // Esc leaves for Home, which keeps the title screen as its exit target.
        assertTrue(client.run("esc").contains("FilaHomeScreen"));
        assertTrue(client.run("esc").contains("TitleScreen"));
        client.stop();
        String log = Files.readString(game.resolve("logs/filamc-development.log"));
        assertTrue(log.contains("[minecraft-bootstrap/core-failed]"), log);
        assertTrue(Files.readString(game.resolve("logs/filamc-development.jsonl")).contains("\"stage\":\"core-starting\""));
    }
}
