/*
 * Refers to one content chunk by hash and byte size.
 */
package dev.minonia.core.model;

public record ChunkRef(String hash, long size) {}
