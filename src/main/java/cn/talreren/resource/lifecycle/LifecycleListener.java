package cn.talreren.resource.lifecycle;

/**
 * 生命周期监听器
 *
 */
public interface LifecycleListener {
    /**
     * Acknowledge the occurrence of the specified event.
     *
     * @param event LifecycleEvent that has occurred
     */
    void onLifecycleEvent(LifecycleEvent event);
}
