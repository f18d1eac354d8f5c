/*
 * Contract for objects that move through the LifecycleState values and notify registered
 * LifecycleListener instances as they do. Callers register listeners and then drive init, start,
 * stop and destroy. A transition that is not allowed is refused with ResourceLifecycleException;
 * the tests show destroy refused while STARTED.
 */
package cn.talreren.resource.lifecycle;

import cn.talreren.resource.exception.ResourceLifecycleException;

/**
 * 生命周期
 *
 */
public interface Lifecycle {

    void addLifecycleListener(LifecycleListener listener);

    LifecycleListener[] findLifecycleListeners();

    void removeLifecycleListener(LifecycleListener listener);

    void init() throws ResourceLifecycleException;

    void start() throws ResourceLifecycleException;

    void stop() throws ResourceLifecycleException;

    void destroy() throws ResourceLifecycleException;

    /**
     * The tests compare getStateName with enum names such as "DESTROYED".
     */
    LifecycleState getState();

    String getStateName();
}
