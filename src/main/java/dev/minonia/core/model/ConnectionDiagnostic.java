/*
 * Records the transport mode reached and the connection attempts as text lines.
 */
package dev.minonia.core.model;

import java.util.List;

public record ConnectionDiagnostic(TransportMode mode, List<String> attempts) {}
