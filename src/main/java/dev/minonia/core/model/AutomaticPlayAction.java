/*
 * Lists what automatic play preparation decided: join a remote host, start hosting, or
 * unavailable.
 */
package dev.minonia.core.model;

public enum AutomaticPlayAction {
    JOIN_REMOTE,
    HOST_STARTING,
    UNAVAILABLE
}
