/*
 * Builds and validates the backend connection settings. from() resolves the client profile and
 * returns empty for the development-only local coordinator mode. Otherwise it gathers URL,
 * development account and timeout from system properties, the given properties and environment
 * variables, and the compact constructor checks them. The constructor finally hands the URL to the
 * profile, which for public builds insists on the built-in address.
 */
package dev.minonia.controlplane;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public record BackendConfig(URI baseUri, String developmentAccount, Duration requestTimeout, ClientEnvironment environment) {
    public BackendConfig(URI baseUri, String developmentAccount, Duration requestTimeout) {
        // Defaults to DEVELOPMENT, whose validateBackend accepts any URL.
        this(baseUri, developmentAccount, requestTimeout, ClientEnvironment.DEVELOPMENT);
    }

    public BackendConfig {
        if (baseUri == null || !baseUri.isAbsolute()) {
            throw new IllegalArgumentException("backend URL must be absolute");
        }
        // getScheme cannot be null here because the isAbsolute check above passed.
        String scheme = baseUri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("backend URL scheme is unsupported");
        }
        if (developmentAccount == null || developmentAccount.isBlank()) {
            throw new IllegalArgumentException("development account is required");
        }
        if (requestTimeout == null || requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("backend timeout must be positive");
        }
        if (baseUri.getHost() == null
                || baseUri.getUserInfo() != null
                || baseUri.getQuery() != null
                || baseUri.getFragment() != null) {
            throw new IllegalArgumentException("backend URL must have a host and no credentials, query, or fragment");
        }
        environment.validateBackend(baseUri);
    }

    public static Optional<BackendConfig> from(Properties properties) {
        return from(properties, System.getenv(), ClientEnvironment.build());
    }

    static Optional<BackendConfig> from(Properties properties, Map<String, String> environment, ClientEnvironment buildEnvironment) {
        ClientEnvironment clientEnvironment = ClientEnvironment.from(properties, environment, buildEnvironment);
        String controlPlane = value(properties, environment, "minonia.controlPlane");
        // Local mode skips every other setting, including URL and timeout, and is refused unless
        // the profile is development.
        if ("local".equalsIgnoreCase(controlPlane)) {
            if (!clientEnvironment.development()) {
                throw new IllegalArgumentException("local coordinator mode is development-only");
            }
            return Optional.empty();
        }
        // The URL comes from minonia.backend.url through value(), then FILAMC_BACKEND_URL,
        // then the profile's built-in default.
        String configured = value(properties, environment, "minonia.backend.url");
        if (configured == null) {
            configured = environment.get("FILAMC_BACKEND_URL");
        }
        if (configured == null) {
            configured = clientEnvironment.backend().toString();
        }
        // A slash is appended when missing. This matters because public profiles compare the URL
        // with their built-in address by exact equality, and those built-in addresses end in a
        // slash.
        URI base = URI.create(configured.endsWith("/") ? configured : configured + "/");
        String account = value(properties, environment, "minonia.backend.devAccount");
        // An explicitly chosen account is an error outside development, while the defaults below
        // are applied silently.
        if (account != null && !clientEnvironment.development()) {
            throw new IllegalArgumentException("development account selection is unavailable in public clients");
        }
        if (account == null) {
            account = clientEnvironment.development() ? "alice" : "launcher";
        }
        // The timeout defaults to 15 seconds. A non-numeric value makes parseLong throw
        // NumberFormatException, and zero or negative seconds are rejected by the constructor.
        String timeout = value(properties, environment, "minonia.backend.timeoutSeconds");
        return Optional.of(new BackendConfig(
                base,
                account,
                Duration.ofSeconds(timeout == null ? 15 : Long.parseLong(timeout)),
                clientEnvironment
        ));
    }

    private static String value(Properties properties, Map<String, String> environment, String key) {
        // A system property wins, then the given properties, then an environment variable such as
        // MINONIA_BACKEND_URL. If the first value found is blank, the result is null and
        // later sources are not consulted. Values are trimmed.
        String value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        if (value == null) {
            // The key is upper-cased and its dots become underscores, e.g.
            // minonia.backend.timeoutSeconds reads MINONIA_BACKEND_TIMEOUTSECONDS.
            value = environment.get(key.toUpperCase(Locale.ROOT).replace('.', '_'));
        }
        return value == null || value.isBlank() ? null : value.trim();
    }
}
