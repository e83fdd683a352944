// Stand-in for Minecraft's HttpUtil, written for this project.
package net.minecraft.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class HttpUtil {
    private HttpUtil() {
    }

    /** A port that was free on the loopback interface a moment ago (25564 if none could be found). */
    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
