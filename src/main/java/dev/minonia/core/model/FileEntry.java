/*
 * Lists one file's path, total size and the chunks that make it up.
 */
package dev.minonia.core.model;

import java.util.List;

public record FileEntry(String path, long size, List<ChunkRef> chunks) {}
