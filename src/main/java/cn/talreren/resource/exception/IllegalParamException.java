/*
 * Checked exception for invalid parameters; because it extends LOResourceException, generic
 * resource handlers also catch it, and the constructors pass message and cause to the parent
 * unchanged.
 */
package cn.talreren.resource.exception;

public class IllegalParamException extends LOResourceException {
    private static final long serialVersionUID = 1L;

    public IllegalParamException() {
        super();
    }

    public IllegalParamException(String message) {
        super(message);
    }

    public IllegalParamException(Throwable throwable) {
        super(throwable);
    }

    public IllegalParamException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
