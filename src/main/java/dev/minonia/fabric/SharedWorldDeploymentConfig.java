/*
 * Builds deployment settings in which each key is looked up first in the JVM system properties,
 * then in the given Properties, then in an environment variable. The result is empty when the
 * address, port or device id is missing. A coordinator port that is not a number, or is outside 1
 * to 65535, throws IllegalArgumentException. The relay, STUN, rate and public key settings are
 * optional and may come out as null or as an empty list.
 */
package dev.minonia.fabric;

import dev.minonia.core.model.AutomaticConnectionOptions;
import dev.minonia.core.model.CoordinatorConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

public record SharedWorldDeploymentConfig(
        CoordinatorConnection coordinator,
        AutomaticConnectionOptions connectivity,
        String coordinatorPublicKey
) {
    public static Optional<SharedWorldDeploymentConfig> from(Properties properties) {
        String address = value(properties, "minonia.coordinator.address");
        String portValue = value(properties, "minonia.coordinator.port");
        String deviceId = value(properties, "minonia.coordinator.deviceId");
        // A missing required key means the coordinator is not configured, so the result is empty
        // instead of an error.
        if (address == null || portValue == null || deviceId == null) {
            return Optional.empty();
        }
        final int port;
        try {
            port = Integer.parseInt(portValue);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("coordinator port is invalid", exception);
        }
        // 0xffff is 65535, so the accepted ports are 1 to 65535.
        if (port < 1 || port > 0xffff) {
            throw new IllegalArgumentException("coordinator port is invalid");
        }

        String relayAddress = value(properties, "minonia.relay.address");
        String relayPortValue = value(properties, "minonia.relay.port");
        // Integer.valueOf throws NumberFormatException for a non-numeric value, and no range check
        // applies to this port.
        Integer relayPort = relayPortValue == null ? null : Integer.valueOf(relayPortValue);
        // For example, " stun:a , ,stun:b" gives [stun:a, stun:b]: each entry is trimmed and empty
        // entries are dropped.
        List<String> stun = Optional.ofNullable(value(properties, "minonia.stun.urls")).stream()
                .flatMap(value -> Arrays.stream(value.split(",")))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .toList();
        // A missing rate stays null; Long.valueOf throws NumberFormatException for a non-numeric
        // value.
        Long rate = Optional.ofNullable(value(properties, "minonia.sync.bytesPerSecond"))
                .map(Long::valueOf)
                .orElse(null);

        return Optional.of(new SharedWorldDeploymentConfig(
                new CoordinatorConnection(address, port, deviceId),
                new AutomaticConnectionOptions(stun, relayAddress, relayPort, rate),
                value(properties, "minonia.coordinator.publicKey")
        ));
    }

    /**
     * A blank system property is still non-null, so it wins over the other sources and resolves to
     * null. For example, a blank -D value for the relay port hides a value set in the file.
     */
    private static String value(Properties properties, String name) {
        String system = System.getProperty(name);
        String configured = system != null ? system : properties.getProperty(name);
        String resolved = configured != null ? configured : System.getenv(environmentName(name));
        return resolved == null || resolved.isBlank() ? null : resolved.trim();
    }

    private static String environmentName(String propertyName) {
        // For example, minonia.coordinator.port becomes MINONIA_COORDINATOR_PORT.
        return propertyName.toUpperCase(Locale.ROOT).replace('.', '_');
    }
}
