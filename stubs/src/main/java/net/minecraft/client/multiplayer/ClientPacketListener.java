// Stand-in for Minecraft's ClientPacketListener, written for this project: the client's connection to
// the world it is in, either the integrated server (no socket) or a real socket to a server.
package net.minecraft.client.multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClientPacketListener {
    private final String description;
    private final Socket socket;
    private final Screen afterDisconnect;
    private volatile String lastLine;

    /** With a socket, lines from the server are kept, and the end of the stream disconnects the client. */
    public ClientPacketListener(String description, Socket socket) {
        this(description, socket, null);
    }

    /** afterDisconnect: the screen that started the connection, where the lost-connection screen leads back. */
    public ClientPacketListener(String description, Socket socket, Screen afterDisconnect) {
        this.description = description;
        this.socket = socket;
        this.afterDisconnect = afterDisconnect;
        if (socket != null) Thread.startVirtualThread(this::listen);
    }

    private void listen() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) lastLine = line;
        } catch (IOException e) {
            // connection closed
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.getConnection() != this) return;
            minecraft.disconnectWithSavingScreen();
            minecraft.setScreen(lostScreen());
        });
    }

    /** As the game does: a disconnected screen leading back to the screen that connected, if known. */
    private Screen lostScreen() {
        Component lost = Component.literal("Connection lost");
        return afterDisconnect == null ? new GenericMessageScreen(lost)
                : new DisconnectedScreen(afterDisconnect, lost, Component.literal("The server closed the connection"));
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** What the connection is to, and the last line the server sent, for the launcher's screen command. */
    public String describe() {
        return description + (lastLine == null ? "" : " (server said: " + lastLine + ")");
    }
}
