/*
 * Unchecked exception that carries a message and, optionally, an underlying cause.
 */
package app.error;

public final class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
