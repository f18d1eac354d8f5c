/*
 * Lifecycle state machine guarded by one reentrant lock. Each of init, start, stop and destroy
 * checks the current state, sets a transitional state, calls the subclass hook, then sets the
 * final state; if the hook throws, it sets FAILED instead and wraps the error in
 * ResourceLifecycleException. Every state change notifies registered listeners synchronously.
 * start runs init first when NEW and stop first when FAILED. Timings are logged through
 * getLifecycleLogger and getName, which subclasses override.
 */
package cn.talreren.resource.lifecycle;

import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public abstract class LifecycleBase implements Lifecycle {

    /**
     * Turns nanoTime differences into whole milliseconds by truncation, so 2,500,000 ns is logged
     * as 2 ms.
     */
    private static final long ONE_MILLION = 1000L * 1000L;

    /**
     * Reentrant because start calls init or stop while it already holds the lock.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Volatile so getState and getStateName, which read without the lock, see the latest
     * transition.
     */
    private volatile LifecycleState state = LifecycleState.NEW;

    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered; each
     * delivery iterates over a snapshot.
     */
    private List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    @Override
    public LifecycleListener[] findLifecycleListeners() {
        // Returns a fresh array, so changing it does not affect the registered listeners.
        return lifecycleListeners.toArray(new LifecycleListener[0]);
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public final void init() throws ResourceLifecycleException {
        getLifecycleLogger().info("#{}# starting init.", getName());
        long startTime = System.nanoTime();
        lock.lock();
        try {
            // Unlike the other transitions, a repeated init is not ignored: any state other than
            // NEW throws.
            if (!state.equals(LifecycleState.NEW)) {
                invalidTransition("before_init");
            }
            setState(LifecycleState.INITIALIZING);
            try {
                initInternal();
            } catch (Exception e) {
                setState(LifecycleState.FAILED);
                throw new ResourceLifecycleException("Fail to initInternal.", e);
            }
            setState(LifecycleState.INITIALIZED);
        } finally {
            lock.unlock();
        }
        long endTime = System.nanoTime();
        // The logged cost also covers time spent waiting for the lock.
        long cost = (endTime - startTime) / ONE_MILLION;
        getLifecycleLogger().info("#{}# init completed, cost {}ms.", getName(), String.valueOf(cost));
    }

    protected abstract void initInternal() throws LOResourceException;

    @Override
    public final void start() throws ResourceLifecycleException {
        getLifecycleLogger().info("#{}# starting start.", getName());
        long startTime = System.nanoTime();
        lock.lock();
        try {
            if (state.equals(LifecycleState.STARTING) || state.equals(LifecycleState.STARTED)) {
                getLifecycleLogger().warn("#{}# already started, state: {}.", getName(), state.name());
                return;
            }
            // From NEW this runs the full init, and from FAILED a stop that ends in STOPPED, so a
            // failed component can restart; an exception from either escapes before STARTING is
            // set.
            if (state.equals(LifecycleState.NEW)) {
                init();
            } else if (state.equals(LifecycleState.FAILED)) {
                stop();
            }
            // Only INITIALIZED or STOPPED may start; a DESTROYED component, for example, throws
            // with event "before_start".
            if (!state.equals(LifecycleState.INITIALIZED) && !state.equals(LifecycleState.STOPPED)) {
                invalidTransition("before_start");
            }
            setState(LifecycleState.STARTING);
            try {
                startInternal();
            } catch (Exception e) {
                setState(LifecycleState.FAILED);
                throw new ResourceLifecycleException("Fail to startInternal.", e);
            }
            setState(LifecycleState.STARTED);
        } finally {
            lock.unlock();
        }
        long endTime = System.nanoTime();
        long cost = (endTime - startTime) / ONE_MILLION;
        getLifecycleLogger().info("#{}# start completed, cost {}ms.", getName(), String.valueOf(cost));
    }

    protected abstract void startInternal() throws LOResourceException;

    @Override
    public final void stop() throws ResourceLifecycleException {
        getLifecycleLogger().info("#{}# starting stop.", getName());
        long startTime = System.nanoTime();
        lock.lock();
        try {
            if (state.equals(LifecycleState.STOPPING) || state.equals(LifecycleState.STOPPED)) {
                getLifecycleLogger().warn("LifecycleBase.alreadyStopped, state: {}.", state.name());
                return;
            }
            // Stop is allowed from NEW, FAILED or STARTED only, so an INITIALIZED component that
            // never started throws here.
            if (!state.equals(LifecycleState.NEW) && !state.equals(LifecycleState.FAILED)
                    && !state.equals(LifecycleState.STARTED)) {
                invalidTransition("before_stop");
            }
            setState(LifecycleState.STOPPING);
            try {
                stopInternal();
            } catch (Exception e) {
                setState(LifecycleState.FAILED);
                throw new ResourceLifecycleException("Fail to stopInternal.", e);
            }
            setState(LifecycleState.STOPPED);
        } finally {
            lock.unlock();
        }
        long endTime = System.nanoTime();
        long cost = (endTime - startTime) / ONE_MILLION;
        getLifecycleLogger().info("#{}# stop completed, cost {}ms.", getName(), String.valueOf(cost));
    }

    protected abstract void stopInternal() throws LOResourceException;

    @Override
    public final void destroy() throws ResourceLifecycleException {
        getLifecycleLogger().info("#{}# starting destroy.", getName());
        long startTime = System.nanoTime();
        lock.lock();
        try {
            if (state.equals(LifecycleState.DESTROYING) || state.equals(LifecycleState.DESTROYED)) {
                getLifecycleLogger().warn("LifecycleBase.alreadyDestroyed, state: {}.", state.name());
                return;
            }
            // A STARTED component must be stopped before it can be destroyed, and a failed destroy
            // leaves FAILED, from which destroy may be called again.
            if (!state.equals(LifecycleState.NEW) && !state.equals(LifecycleState.INITIALIZED)
                    && !state.equals(LifecycleState.FAILED) && !state.equals(LifecycleState.STOPPED)) {
                invalidTransition("before_destroy");
            }
            setState(LifecycleState.DESTROYING);
            try {
                destroyInternal();
            } catch (Exception e) {
                setState(LifecycleState.FAILED);
                throw new ResourceLifecycleException("Fail to destroyInternal.", e);
            }
            setState(LifecycleState.DESTROYED);
        } finally {
            lock.unlock();
        }
        long endTime = System.nanoTime();
        long cost = (endTime - startTime) / ONE_MILLION;
        getLifecycleLogger().info("#{}# destroy completed, cost {}ms.", getName(), String.valueOf(cost));
    }

    protected abstract void destroyInternal() throws LOResourceException;

    @Override
    public LifecycleState getState() {
        return state;
    }

    @Override
    public String getStateName() {
        return state.name();
    }

    /**
     * Return a name of the component used in log messages.
     *
     * @return The name for component
     */
    protected String getName() {
        // Empty by default, so log lines read "##" unless a subclass names itself.
        return "";
    }

    protected Logger getLifecycleLogger() {
        // Discards all output by default; subclasses override this to see lifecycle logs.
        return NOPLogger.NOP_LOGGER;
    }

    /**
     * The state is assigned before listeners run, so a listener that calls getState sees the new
     * state; states whose event is null notify no one.
     */
    private void setState(LifecycleState toState) throws ResourceLifecycleException {
        state = toState;
        String eventType = state.getLifecycleEvent();
        if (eventType != null) {
            fireLifecycleEvent(eventType, null);
        }
    }

    /**
     * With state STARTED and event "before_init", the message is "LifecycleBase.invalidTransition,
     * current state: STARTED event: before_init.".
     */
    private void invalidTransition(String eventType) throws ResourceLifecycleException {
        String msg = new StringBuilder("LifecycleBase.invalidTransition, current state: ").append(state.name())
                .append(" event: ").append(eventType).append(".").toString();
        throw new ResourceLifecycleException(msg);
    }

    /**
     * Listeners run on the calling thread while the lock is held, and event data is always null
     * here; an unchecked exception from a listener escapes the transition after the state has
     * already changed.
     */
    private void fireLifecycleEvent(String eventType, Object eventData) {
        LifecycleEvent event = new LifecycleEvent(this, eventType, eventData);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onLifecycleEvent(event);
        }
    }
}
