/*
 * LOResourceException subtype that always carries a cause, with an optional message. The tests
 * expect it from get on a missing classpath or local address.
 */
package cn.talreren.resource.exception;

/**
 * Thrown when the resource an address names does not exist.
 */
public class ResourceNotFoundException extends LOResourceException {
    /**
     * Fixed serial version for the serializable exception hierarchy.
     */
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(Throwable throwable) {
        super(throwable);
    }

    public ResourceNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
