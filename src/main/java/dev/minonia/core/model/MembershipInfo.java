/*
 * Lists a world's owner and members at a given membership revision and key epoch.
 */
package dev.minonia.core.model;

import java.util.List;

public record MembershipInfo(String worldId, String owner, long revision, long keyEpoch,
                             List<MemberInfo> members) {}
