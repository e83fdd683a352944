/*
 * Checks how SharedWorldDeploymentConfig.from reads a Properties object. A blank coordinator
 * deviceId, or no properties at all, gives an empty result rather than an error. A non-numeric
 * port, 0 and 65536 throw IllegalArgumentException. A full set is parsed into the coordinator
 * connection and the connectivity settings, and a relay port without a relay address is refused.
 */
package dev.minonia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.core.model.CoordinatorConnection;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SharedWorldDeploymentConfigTest {
    /**
     * Sets the three coordinator keys with a chosen port string, so each test varies only the port
     * or overrides one key.
     */
    private static Properties coordinator(String port) {
        Properties properties = new Properties();
        properties.setProperty("minonia.coordinator.address", "127.0.0.1");
        properties.setProperty("minonia.coordinator.port", port);
        properties.setProperty("minonia.coordinator.deviceId", "device-1");
        return properties;
    }

    @Test
    void incompleteOrBlankCoordinatorMeansNoDeployment() {
        Properties properties = coordinator("4000");
        // A deviceId of only whitespace counts as missing.
        properties.setProperty("minonia.coordinator.deviceId", "  ");
        assertTrue(SharedWorldDeploymentConfig.from(properties).isEmpty());
        assertTrue(SharedWorldDeploymentConfig.from(new Properties()).isEmpty());
    }

    @Test
    void invalidPortsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> SharedWorldDeploymentConfig.from(coordinator("x")));
        assertThrows(IllegalArgumentException.class, () -> SharedWorldDeploymentConfig.from(coordinator("0")));
        assertThrows(IllegalArgumentException.class, () -> SharedWorldDeploymentConfig.from(coordinator("65536")));
    }

    @Test
    void connectivitySettingsAreParsed() {
        // The padded port still parses to 4000, so values are trimmed.
        Properties properties = coordinator(" 4000 ");
        // Yields two URLs: each entry is trimmed and the blank middle one is skipped.
        properties.setProperty("minonia.stun.urls", "stun:a, ,stun:b");
        properties.setProperty("minonia.relay.address", "127.0.0.1");
        properties.setProperty("minonia.relay.port", "3478");
        properties.setProperty("minonia.sync.bytesPerSecond", "1024");
        SharedWorldDeploymentConfig config = SharedWorldDeploymentConfig.from(properties).orElseThrow();
        assertEquals(new CoordinatorConnection("127.0.0.1", 4000, "device-1"), config.coordinator());
        assertEquals(List.of("stun:a", "stun:b"), config.connectivity().stunUrls());
        assertEquals(3478, config.connectivity().relayPort());
        assertEquals(1024L, config.connectivity().synchronizationBytesPerSecond());
        // With no public key property set, coordinatorPublicKey is null rather than an error.
        assertNull(config.coordinatorPublicKey());

        properties.remove("minonia.relay.address");
        // The relay port is still set but its address is gone, and that half-configured relay is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> SharedWorldDeploymentConfig.from(properties));
    }
}
