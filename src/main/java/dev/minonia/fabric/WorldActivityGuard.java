/*
 * Answers whether the world at a save root is active.
 */
package dev.minonia.fabric;

import java.nio.file.Path;

@FunctionalInterface
public interface WorldActivityGuard {
    boolean isWorldActive(Path saveRoot);
}
