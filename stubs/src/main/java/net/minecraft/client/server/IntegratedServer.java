// Stand-in for Minecraft's IntegratedServer, written for this project.
package net.minecraft.client.server;

import java.io.IOException;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.WorldData;

/**
 * The single-player server. Publishing opens a real listening socket on 127.0.0.1; each connection
 * gets the line "standin-lan LEVELNAME" and is then held open (what it sends is read and dropped)
 * until the server stops.
 */
public final class IntegratedServer extends MinecraftServer {
    private final List<Socket> players = new CopyOnWriteArrayList<>();
    private volatile ServerSocket published;

    public IntegratedServer(Path worldDir, WorldData worldData) {
        super(worldDir, worldData);
    }

    public synchronized boolean publishServer(MultiplayerScope scope, int port) {
        if (published != null || !isRunning()) return false;
        try {
            published = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        Thread.startVirtualThread(this::acceptPlayers);
        return true;
    }

    private void acceptPlayers() {
        ServerSocket listener = published;
        while (!listener.isClosed()) {
            try {
                Socket player = listener.accept();
                players.add(player);
                player.getOutputStream().write(("standin-lan " + getWorldData().getLevelName() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                Thread.startVirtualThread(() -> hold(player));
            } catch (IOException e) {
                // closed while accepting, or the player left at once
            }
        }
    }

    private void hold(Socket player) {
        try (player; InputStream in = player.getInputStream()) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // the connection ended
        } finally {
            players.remove(player);
        }
    }

    public boolean isPublished() {
        return published != null;
    }

    @Override
    public int getPort() {
        ServerSocket listener = published;
        return listener == null ? -1 : listener.getLocalPort();
    }

    @Override
    protected void onStopping() {
        closeQuietly(published);
        players.forEach(IntegratedServer::closeQuietly);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
