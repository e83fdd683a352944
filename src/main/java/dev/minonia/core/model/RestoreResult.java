/*
 * Reports the destination path a restore produced.
 */
package dev.minonia.core.model;

public record RestoreResult(String destination) {}
