/*
 * Orders the lifecycle states and maps each one to the event name fired on entering it. Each
 * transitional state has a before_ name and each settled state an after_ name, so a full pass from
 * init to destroy fires eight events in pairs.
 */
package cn.talreren.resource.lifecycle;

/**
 * 生命周期状态，进入状态时触发对应的事件；NEW 与 FAILED 不触发事件
 *
 */
public enum LifecycleState {
    /**
     * null marks a state that fires no event.
     */
    NEW(null),
    INITIALIZING("before_init"),
    INITIALIZED("after_init"),
    STARTING("before_start"),
    STARTED("after_start"),
    STOPPING("before_stop"),
    STOPPED("after_stop"),
    DESTROYING("before_destroy"),
    DESTROYED("after_destroy"),
    FAILED(null);

    private final String lifecycleEvent;

    private LifecycleState(String lifecycleEvent) {
        this.lifecycleEvent = lifecycleEvent;
    }

    /**
     * Returns null for NEW and FAILED, so code that fires events has to skip those two states.
     */
    public String getLifecycleEvent() {
        return lifecycleEvent;
    }
}
