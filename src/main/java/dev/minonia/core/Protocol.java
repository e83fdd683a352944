/*
 * Shared wire constants: the IPC protocol version and a 1 MiB cap per message.
 */
package dev.minonia.core;

public final class Protocol {
    public static final int VERSION = 1;
    public static final int MAX_MESSAGE_BYTES = 1024 * 1024;

    private Protocol() {
    }
}
