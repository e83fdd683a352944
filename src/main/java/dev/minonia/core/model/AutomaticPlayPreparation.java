/*
 * Bundles the chosen play action with the recovery status, hosting start result and
 * synchronization result.
 */
package dev.minonia.core.model;

public record AutomaticPlayPreparation(AutomaticPlayAction action, WorldRecoveryStatus status, HostingStartResult hosting,
        AutomaticSynchronizationResult synchronization) {}
