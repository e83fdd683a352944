// Stand-in for Minecraft's ConnectScreen, written for this project: it opens a real TCP connection.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while connecting; once the socket is connected the client is in the world, else it shows why not. */
public final class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile String status = "Connecting to the server...";
    private volatile boolean cancelled;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreen(screen);
        Thread.startVirtualThread(() -> screen.connect(minecraft, address, data));
    }

    private void connect(Minecraft minecraft, ServerAddress address, ServerData data) {
        Socket socket = new Socket();
        try {
            // A bare TCP connect with a 5 second timeout, unlike Minecraft, which resolves the
            // address and completes the handshake and login before entering the world.
            socket.connect(new InetSocketAddress(address.host(), address.port()), 5000);
        } catch (IOException | IllegalArgumentException e) {
            // The failure stays as text on this screen, while Minecraft switches to a disconnected
            // screen showing the reason.
            status = "Failed to connect to the server: " + e.getMessage();
            return;
        }
        minecraft.execute(() -> {
            if (cancelled) {
                closeQuietly(socket);
            } else {
                minecraft.enterWorld(new ClientPacketListener(data.name + " at " + address, socket, parent));
            }
        });
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Cancel"), ignored -> onClose())
                .bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, status, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        cancelled = true;
        minecraft.setScreen(parent);
    }
}
