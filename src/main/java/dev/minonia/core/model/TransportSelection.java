/*
 * Gives the chosen transport mode and the attempts recorded while choosing it.
 */
package dev.minonia.core.model;

import java.util.List;

public record TransportSelection(TransportMode mode, List<TransportAttempt> attempts) {}
