// Stand-in for the backend control plane, written for this project (not the real service).
package standin.backend;

/** A refused request: the HTTP status and the {"code","message"} body that HttpControlPlaneClient maps. */
final class ApiException extends RuntimeException {
    final int status;
    final String code;

    ApiException(int status, String code, String message) {
        super(message, null, false, false);
        this.status = status;
        this.code = code;
    }

    static ApiException invalid(String message) {
        return new ApiException(400, "INVALID_REQUEST", message);
    }

    static ApiException notFound(String code, String message) {
        return new ApiException(404, code, message);
    }

    static ApiException conflict(String code, String message) {
        return new ApiException(409, code, message);
    }

    static ApiException forbidden(String code, String message) {
        return new ApiException(403, code, message);
    }
}
