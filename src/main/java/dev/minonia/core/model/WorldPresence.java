/*
 * Reports a world's online devices and active session at a membership revision, with a flag saying
 * whether the view is authoritative.
 */
package dev.minonia.core.model;

import java.util.List;

public record WorldPresence(String worldId, long membershipRevision,
                            List<DevicePresence> onlineDevices, ActiveSessionInfo activeSession,
                            boolean authoritative) {}
