/*
 * Checks that locating the Core sidecar executable fails with PROCESS_FAILURE under two
 * conditions: the system-property override is cleared and the environment override points at a
 * path that does not exist. The message must name the platform id and the override property, and
 * no bin folder may be created under the config directory.
 */
package dev.minonia.core.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledCoreExecutableTest {
    @TempDir
    Path config;

    @Test
    void withoutOverrideOrPackagedBinaryTheLocatorFailsClearly() {
        // clearProperty returns the earlier value, which the finally block puts back so later
        // tests in this JVM still see any override set for them.
        String previous = System.clearProperty(SidecarExecutableLocator.EXECUTABLE_PROPERTY);
        try {
            CoreException failure = assertThrows(CoreException.class,
                    () -> new SidecarExecutableLocator(config, Map.of(SidecarExecutableLocator.EXECUTABLE_ENV, "/missing")).locate());
            assertEquals(CoreErrorCode.PROCESS_FAILURE, failure.code());
            assertTrue(failure.getMessage().contains(SidecarExecutableLocator.platformId()), failure.getMessage());
            assertTrue(failure.getMessage().contains(SidecarExecutableLocator.EXECUTABLE_PROPERTY));
            // A failed locate must not leave anything unpacked in the config directory.
            assertTrue(Files.notExists(config.resolve("bin")));
        } finally {
            if (previous != null) System.setProperty(SidecarExecutableLocator.EXECUTABLE_PROPERTY, previous);
        }
    }
}
