/*
 * Root checked exception for the resource code; each exception type shown here extends it, and its
 * constructors forward message and cause unchanged to Exception.
 */
package cn.talreren.resource.exception;

public class LOResourceException extends Exception {
    private static final long serialVersionUID = 1L;

    public LOResourceException() {
        super();
    }

    public LOResourceException(String message) {
        super(message);
    }

    public LOResourceException(Throwable throwable) {
        super(throwable);
    }

    public LOResourceException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
