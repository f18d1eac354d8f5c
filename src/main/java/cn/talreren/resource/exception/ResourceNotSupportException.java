/*
 * Thrown when a manager refuses an operation, such as ClasspathResourceManager on writes, adds,
 * deletes, child listing, listeners or an unsupported URL; the constructors only forward message
 * and cause.
 */
package cn.talreren.resource.exception;

/**
 * can not support
 * 
 */
public class ResourceNotSupportException extends LOResourceException {
    private static final long serialVersionUID = 1L;

    public ResourceNotSupportException() {
        super();
    }

    public ResourceNotSupportException(String message) {
        super(message);
    }

    public ResourceNotSupportException(Throwable throwable) {
        super(throwable);
    }

    public ResourceNotSupportException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
