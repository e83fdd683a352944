/*
 * Tests how ClientEnvironment and BackendConfig resolve their settings from three sources: a
 * Properties object, an environment-variable map and a build default. The tests show the property
 * winning over the environment variable, which wins over the build default, and which combinations
 * throw IllegalArgumentException. Each test builds its inputs with the properties helper and
 * checks either the resolved value or the exception.
 */
package dev.minonia.controlplane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** How ClientEnvironment and BackendConfig choose their settings. */
class ClientSettingsTest {
    /**
     * Reads the arguments as key, value pairs, so callers pass an even count; with no arguments it
     * returns an empty Properties.
     */
    private static Properties properties(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    void propertyWinsOverEnvironmentAndBuild() {
        // The property says staging, the environment variable says production and the build
        // default is development, so the property decides.
        assertEquals(ClientEnvironment.STAGING, ClientEnvironment.from(
                properties("filamc.environment", "staging"),
                Map.of("FILAMC_ENVIRONMENT", "production"),
                ClientEnvironment.DEVELOPMENT));
        // With no property set, FILAMC_ENVIRONMENT overrides the development build default.
        assertEquals(ClientEnvironment.PRODUCTION, ClientEnvironment.from(
                properties(), Map.of("FILAMC_ENVIRONMENT", "production"), ClientEnvironment.DEVELOPMENT));
        // When the tests run, current() is expected to resolve to DEVELOPMENT.
        assertEquals(ClientEnvironment.DEVELOPMENT, ClientEnvironment.current());
    }

    @Test
    void publicBuildsAreFixed() {
        // A production build refuses to be switched to development by a property.
        assertThrows(IllegalArgumentException.class, () -> ClientEnvironment.from(
                properties("filamc.environment", "development"), Map.of(), ClientEnvironment.PRODUCTION));
        // The environment name "Production", written with a capital letter, is refused.
        assertThrows(IllegalArgumentException.class, () -> ClientEnvironment.parse("Production"));
        // Even the production profile's own validation refuses a plain-http loopback backend.
        assertThrows(IllegalArgumentException.class,
                () -> ClientEnvironment.PRODUCTION.validateBackend(URI.create("http://127.0.0.1:9/")));
    }

    @Test
    void localControlPlaneMeansNoBackendAndIsDevelopmentOnly() {
        // The value is uppercase LOCAL here and lowercase at the next assertion, and both are
        // recognised. In development it yields an empty Optional, meaning no backend.
        assertTrue(BackendConfig.from(properties("minonia.controlPlane", "LOCAL"), Map.of(),
                ClientEnvironment.DEVELOPMENT).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> BackendConfig.from(
                properties("minonia.controlPlane", "local"), Map.of(), ClientEnvironment.STAGING));
    }

    @Test
    void backendUrlAccountAndTimeoutComeFromSettings() {
        // The URL and timeout come from properties and the account from an environment variable.
        // The path "/base" is given a trailing slash, so it becomes "/base/".
        BackendConfig configured = BackendConfig.from(
                properties("minonia.backend.url", "http://localhost:9/base", "minonia.backend.timeoutSeconds", "3"),
                Map.of("MINONIA_BACKEND_DEVACCOUNT", "bob"), ClientEnvironment.DEVELOPMENT).orElseThrow();
        assertEquals(URI.create("http://localhost:9/base/"), configured.baseUri());
        assertEquals("bob", configured.developmentAccount());
        assertEquals(3, configured.requestTimeout().toSeconds());

        // FILAMC_BACKEND_URL also supplies the URL; with nothing else set, the account defaults to
        // "alice" and the timeout to 15 seconds.
        BackendConfig fromEnvironment = BackendConfig.from(properties(),
                Map.of("FILAMC_BACKEND_URL", "http://localhost:9/"), ClientEnvironment.DEVELOPMENT).orElseThrow();
        assertEquals("alice", fromEnvironment.developmentAccount());
        assertEquals(15, fromEnvironment.requestTimeout().toSeconds());

        // Production needs no settings: the config points at the environment's built-in backend
        // and uses the account "launcher".
        BackendConfig production = BackendConfig.from(properties(), Map.of(), ClientEnvironment.PRODUCTION).orElseThrow();
        assertEquals(ClientEnvironment.PRODUCTION.backend(), production.baseUri());
        assertEquals("launcher", production.developmentAccount());
    }

    @Test
    void invalidBackendSettingsAreRefused() {
        // Refused in order: a development account in production, a non-http scheme, a URL with
        // user info, and a timeout of zero.
        assertThrows(IllegalArgumentException.class, () -> BackendConfig.from(
                properties("minonia.backend.devAccount", "bob"), Map.of(), ClientEnvironment.PRODUCTION));
        assertThrows(IllegalArgumentException.class, () -> BackendConfig.from(
                properties("minonia.backend.url", "ftp://localhost/"), Map.of(), ClientEnvironment.DEVELOPMENT));
        assertThrows(IllegalArgumentException.class, () -> BackendConfig.from(
                properties("minonia.backend.url", "http://user@localhost/"), Map.of(), ClientEnvironment.DEVELOPMENT));
        assertThrows(IllegalArgumentException.class, () -> BackendConfig.from(
                properties("minonia.backend.url", "http://localhost/", "minonia.backend.timeoutSeconds", "0"),
                Map.of(), ClientEnvironment.DEVELOPMENT));
    }
}
