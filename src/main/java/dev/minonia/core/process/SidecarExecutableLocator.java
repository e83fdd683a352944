/*
 * Picks the sidecar executable path: a non-blank system property is tried first, then a non-blank
 * environment variable. The first candidate that is a regular file, and executable except on
 * Windows, wins; otherwise the packaged binary is installed under the config directory.
 * Package-private helpers derive a platform id and a per-OS executable file name.
 */
package dev.minonia.core.process;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Resolves the configured Core executable or installs a packaged binary for this operating system. */
public final class SidecarExecutableLocator {
    public static final String EXECUTABLE_PROPERTY = "minonia.core.executable";
    public static final String EXECUTABLE_ENV = "SHAREDWORLD_CORE_EXECUTABLE";

    private final Path minoNiaConfig;
    private final Map<String, String> environment;

    /** Creates a locator that reads overrides from the process environment. */
    public SidecarExecutableLocator(Path minoNiaConfig) {
        this(minoNiaConfig, System.getenv());
    }

    SidecarExecutableLocator(Path minoNiaConfig, Map<String, String> environment) {
        // Made absolute and normalized once, so later use does not depend on how the caller
        // spelled the path.
        this.minoNiaConfig = Objects.requireNonNull(minoNiaConfig, "minoNiaConfig").toAbsolutePath().normalize();
        // A copy, so later changes to the caller's map have no effect; Map.copyOf rejects null
        // keys or values.
        this.environment = Map.copyOf(environment);
    }

    /**
     * Resolves an explicit override path or installs the bundled platform executable.
     *
     * <p>No locations on {@code PATH} are searched; only the system property, the environment
     * variable, or the bundled executable are used.
     */
    public Path locate() {
        var candidates = new ArrayList<Path>();
        var property = System.getProperty(EXECUTABLE_PROPERTY);
        if (property != null && !property.isBlank()) {
            candidates.add(Path.of(property));
        }
        var configuredEnvironment = environment.get(EXECUTABLE_ENV);
        if (configuredEnvironment != null && !configuredEnvironment.isBlank()) {
            candidates.add(Path.of(configuredEnvironment));
        }
        // A candidate that fails the checks is skipped without error, so a bad override silently
        // falls back to the next candidate or to the bundled binary.
        for (var candidate : candidates) {
            // Relative overrides resolve against the JVM's working directory.
            var normalized = candidate.toAbsolutePath().normalize();
            if (Files.isRegularFile(normalized) && (isWindows() || Files.isExecutable(normalized))) {
                return normalized;
            }
        }
        return new BundledCoreExecutable(minoNiaConfig).install();
    }

    static String platformId() {
        var os = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
        var arch = System.getProperty("os.arch", "unknown").toLowerCase(Locale.ROOT);
        // Matches substrings of os.name, e.g. "Windows 11" gives windows and "Linux" gives linux;
        // the Windows check runs first.
        var normalizedOs = os.contains("win") ? "windows" : os.contains("mac") ? "macos" : os.contains("linux") ? "linux" : "unsupported";
        // Aliases are collapsed, so a Linux JVM reporting amd64 yields "linux-x86_64".
        var normalizedArch = switch (arch) {
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "aarch64";
            default -> "unsupported";
        };
        // Unsupported platforms throw rather than returning a placeholder id.
        if (normalizedOs.equals("unsupported") || normalizedArch.equals("unsupported")) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE, "Shared World Core does not support this operating system or architecture");
        }
        return normalizedOs + "-" + normalizedArch;
    }

    static String executableName() {
        return isWindows() ? "sharedworld-core.exe" : "sharedworld-core";
    }

    private static boolean isWindows() {
        // A missing os.name defaults to empty, which counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
