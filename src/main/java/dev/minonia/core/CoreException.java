/*
 * Unchecked exception carrying a CoreErrorCode, a retryable flag and optional JSON details from a
 * core failure; every public constructor delegates to one private constructor that requires a
 * non-null code.
 */
package dev.minonia.core;

import com.google.gson.JsonElement;

import java.util.Objects;

public final class CoreException extends RuntimeException {
    private final CoreErrorCode code;
    /**
     * False for every constructor except the one that takes it explicitly.
     */
    private final boolean retryable;
    /**
     * May be null; mapCoreError passes the error's details element as it is, which is null when
     * absent.
     */
    private final JsonElement details;

    public CoreException(CoreErrorCode code, String message) {
        this(code, message, false, null, null);
    }

    public CoreException(CoreErrorCode code, String message, Throwable cause) {
        this(code, message, false, null, cause);
    }

    public CoreException(CoreErrorCode code, String message, boolean retryable, JsonElement details) {
        this(code, message, retryable, details, null);
    }

    private CoreException(
        CoreErrorCode code,
        String message,
        boolean retryable,
        JsonElement details,
        Throwable cause
    ) {
        super(message, cause);
        this.code = Objects.requireNonNull(code, "code");
        this.retryable = retryable;
        this.details = details;
    }

    public CoreErrorCode code() {
        return code;
    }

    public boolean retryable() {
        return retryable;
    }

    public JsonElement details() {
        return details;
    }
}
