/*
 * Immutable record of one lifecycle notification. The firing Lifecycle is kept as the EventObject
 * source, alongside a type string and optional data.
 */
package cn.talreren.resource.lifecycle;

import java.util.EventObject;

/**
 * 生命周期事件，source 为触发事件的 Lifecycle
 *
 */
public final class LifecycleEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Event name, such as one of the before_ or after_ strings that LifecycleState maps its states
     * to.
     */
    private final String type;

    private final Object data;

    public LifecycleEvent(Lifecycle lifecycle, String type, Object data) {
        super(lifecycle);
        this.type = type;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    /**
     * The constructor accepts only a Lifecycle as the source, so this cast cannot fail.
     */
    public Lifecycle getLifecycle() {
        return (Lifecycle) getSource();
    }

    public String getType() {
        return type;
    }
}
