/*
 * Records a world conversion: source fingerprint, original path, disabled original path and safety
 * backup.
 */
package dev.minonia.core.model;

public record ConversionRecord(String sourceFingerprint, String originalPath, String disabledOriginalPath, String safetyBackup) {}
