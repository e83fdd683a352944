/*
 * Counts how many entries a reconciliation pass reconciled.
 */
package dev.minonia.core.model;

public record ReconciliationResult(int reconciled) {}
