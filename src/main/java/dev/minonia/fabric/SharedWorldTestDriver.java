package dev.minonia.fabric;

import dev.minonia.controlplane.BackendDtos;
import dev.minonia.diagnostics.FilamcDiagnostics;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime verification of the backend path: when switched on, lists the backend's worlds through
 * the installed runtime on a virtual thread and records the result.
 */
final class SharedWorldTestDriver {
    private static final Logger LOGGER = LoggerFactory.getLogger("minonia");

    private SharedWorldTestDriver() {
    }

    static void startIfEnabled() {
        // Same switch rules as the screen verification: "true", ignoring case, in either place.
        if (!Boolean.getBoolean("minonia.test.sharedWorldDriver")
                && !"true".equalsIgnoreCase(System.getenv("MINONIA_TEST_SHARED_WORLD_DRIVER"))) {
            return;
        }
        Thread.ofVirtual().name("sharedworld-test-driver").start(() -> {
            String operationId = FilamcDiagnostics.operationId("test-driver");
            try {
                List<BackendDtos.World> worlds = MinoNiaMod.backendRuntime()
                        .orElseThrow(() -> new IllegalStateException("Backend runtime is not installed"))
                        .listWorlds();
                FilamcDiagnostics.current().event("test-driver", "worlds-listed", operationId,
                        Map.of("world_count", worlds.size()));
                LOGGER.info("SharedWorld test driver listed {} backend worlds", worlds.size());
            } catch (RuntimeException failure) {
                FilamcDiagnostics.current().failure("test-driver", "worlds-failed", operationId, failure, Map.of());
                LOGGER.error("SharedWorld test driver failed", failure);
            }
        });
    }
}
