package dev.minonia.core.process;

import java.time.Instant;

/** Describes an unexpected Core process termination. */
public record CoreTermination(long pid, int exitCode, Instant detectedAt) {
}
