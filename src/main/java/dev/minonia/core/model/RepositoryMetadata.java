/*
 * Identifies a repository by id, creation time and schema version.
 */
package dev.minonia.core.model;

public record RepositoryMetadata(int schemaVersion, String repositoryId, String createdAt) {}
