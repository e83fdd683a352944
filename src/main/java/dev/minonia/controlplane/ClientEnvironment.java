/*
 * Fixes the client profile and its built-in backend address. build() reads the profile from a
 * classpath resource. from() lets a system property or environment variable override it only in a
 * development build. validateBackend ties public profiles to their own backend URL.
 */
package dev.minonia.controlplane;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public enum ClientEnvironment {
    DEVELOPMENT("http://127.0.0.1:8787/"),
    STAGING("https://api-staging.backend.example/"),
    PRODUCTION("https://api.backend.example/");

    private final URI backend;

    ClientEnvironment(String backend) {
        this.backend = URI.create(backend);
    }

    public URI backend() {
        return backend;
    }

    public String value() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean development() {
        return this == DEVELOPMENT;
    }

    /**
     * Matching is exact and case-sensitive, so a capitalised or padded value throws
     * IllegalArgumentException. A null value makes the switch throw NullPointerException.
     */
    public static ClientEnvironment parse(String value) {
        return switch (value) {
            case "development" -> DEVELOPMENT;
            case "staging" -> STAGING;
            case "production" -> PRODUCTION;
            default -> throw new IllegalArgumentException("unknown FilaMC environment: " + value);
        };
    }

    public static ClientEnvironment build() {
        Properties properties = new Properties();
        try (InputStream stream = ClientEnvironment.class.getResourceAsStream("/filamc-environment.properties")) {
            if (stream == null) {
                throw new IllegalStateException("FilaMC build environment is missing");
            }
            properties.load(stream);
            return parse(properties.getProperty("environment"));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read FilaMC build environment", failure);
        }
    }

    public static ClientEnvironment current() {
        return from(System.getProperties(), System.getenv(), build());
    }

    public static ClientEnvironment from(
            Properties properties,
            Map<String, String> environment,
            ClientEnvironment buildEnvironment
    ) {
        // The property filamc.environment wins, then FILAMC_ENVIRONMENT, then the build profile's
        // own name.
        String requested = properties.getProperty(
                "filamc.environment",
                environment.getOrDefault("FILAMC_ENVIRONMENT", buildEnvironment.value())
        );
        ClientEnvironment selected = parse(requested);
        // For example, a production build asked for staging throws, while a development build
        // accepts any of the three.
        if (!buildEnvironment.development() && selected != buildEnvironment) {
            throw new IllegalArgumentException("public client environment is fixed at build time");
        }
        return selected;
    }

    public void validateBackend(URI selected) {
        // URI equality is exact, so a public profile refuses its own address written without the
        // trailing slash.
        if (!development() && !backend.equals(selected)) {
            throw new IllegalArgumentException("public client backend URL is fixed");
        }
    }
}
