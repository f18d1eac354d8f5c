/*
 * Final checked exception that LifecycleBase throws for a transition not allowed from the current
 * state and to wrap any failure of an init, start, stop or destroy hook.
 */
package cn.talreren.resource.exception;

public final class ResourceLifecycleException extends LOResourceException {
    private static final long serialVersionUID = 1L;

    public ResourceLifecycleException() {
        super();
    }

    public ResourceLifecycleException(String message) {
        super(message);
    }

    public ResourceLifecycleException(Throwable throwable) {
        super(throwable);
    }

    public ResourceLifecycleException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
