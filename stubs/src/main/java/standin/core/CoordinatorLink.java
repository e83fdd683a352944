// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// The Core's side of the Core <-> coordinator protocol: one line-JSON request per TCP connection.
//   request: {"body":"<json: op, challenge, args>","device":DeviceIdentity,"signature":sign("coordinator-request\n"+body)}
//   reply:   {"body":"<json: challenge, ok, data | error>","identity":DeviceIdentity,"signature":sign("coordinator-reply\n"+body)}
// The device key signs each request; the coordinator's key signs each reply over the fresh
// challenge, and the Core accepts it only from the expected (and pinned) coordinator identity.
package standin.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;
import dev.minonia.core.model.*;

import java.io.*;
import java.lang.reflect.Type;
import java.net.*;
import java.util.*;

final class CoordinatorLink {
    private final Repository repo;

    CoordinatorLink(Repository repo) {
        this.repo = repo;
    }

    <T> T call(CoordinatorConnection coordinator, String op, Object args, Type type) {
        return Wire.GSON.fromJson(call(coordinator, op, args), type);
    }

    JsonElement call(CoordinatorConnection coordinator, String op, Object args) {
        if (coordinator == null || coordinator.address() == null || coordinator.port() < 1) {
            throw Wire.fail(CoreErrorCode.MALFORMED_REQUEST, "A coordinator address and port are required");
        }
        Keys.Identity device = repo.device();
        String challenge = Wire.token();
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("challenge", challenge);
        body.add("args", Wire.GSON.toJsonTree(args));
        String bodyText = body.toString();
        JsonObject request = new JsonObject();
        request.addProperty("body", bodyText);
        request.add("device", Wire.GSON.toJsonTree(device.device()));
        request.addProperty("signature", device.sign("coordinator-request\n" + bodyText));

        String line;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(coordinator.address(), coordinator.port()), 5_000);
            socket.setSoTimeout(15_000);
            Wire.writeLine(socket.getOutputStream(), request);
            socket.shutdownOutput();
            line = Wire.readLine(new BufferedInputStream(socket.getInputStream()), 16 * 1024 * 1024);
        } catch (IOException exception) {
            throw Wire.retryable(CoreErrorCode.COORDINATOR_UNAVAILABLE,
                    "Coordinator " + coordinator.address() + ":" + coordinator.port() + " is unreachable: " + exception.getMessage());
        }
        if (line == null) {
            throw Wire.retryable(CoreErrorCode.COORDINATOR_UNAVAILABLE, "Coordinator closed the connection");
        }
        JsonObject replyBody;
        try {
            JsonObject reply = JsonParser.parseString(line).getAsJsonObject();
            DeviceIdentity identity = Wire.GSON.fromJson(reply.get("identity"), DeviceIdentity.class);
            String text = reply.get("body").getAsString();
            replyBody = JsonParser.parseString(text).getAsJsonObject();
            if (!authentic(coordinator, identity)
                    || !Keys.verify(identity.publicKey(), "coordinator-reply\n" + text, reply.get("signature").getAsString())
                    || !challenge.equals(replyBody.get("challenge").getAsString())) {
                throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED,
                        "The coordinator did not prove the expected identity " + coordinator.expectedDeviceId());
            }
        } catch (CoreException failure) {
            throw failure;
        } catch (RuntimeException malformed) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "The coordinator sent an unsigned or malformed reply");
        }
        if (!replyBody.get("ok").getAsBoolean()) {
            throw Wire.fromError(replyBody.getAsJsonObject("error"));
        }
        return replyBody.get("data");
    }

    /** The key must derive the id, the id must be the expected one, and a pinned key must match. */
    private boolean authentic(CoordinatorConnection coordinator, DeviceIdentity identity) {
        if (!Keys.bound(identity)) {
            return false;
        }
        String expected = coordinator.expectedDeviceId();
        if (expected != null) {
            TrustedPeer pinned = repo.peer(expected);
            return expected.equals(identity.deviceId()) && (pinned == null || pinned.publicKey().equals(identity.publicKey()));
        }
        List<TrustedPeer> pinned = repo.pinnedCoordinators();
        return pinned.isEmpty() || pinned.stream().anyMatch(peer -> peer.deviceId().equals(identity.deviceId()));
    }
}
