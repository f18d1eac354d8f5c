/*
 * Uses ClasspathResourceManager to check three things: a lifecycle walks its states in order, it
 * fires a before_ and an after_ event for each step with itself as the source, and it refuses an
 * out-of-order transition without changing state.
 */
package cn.talreren.resource.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.classpath.ClasspathResourceManager;
import cn.talreren.resource.exception.ResourceLifecycleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LifecycleBaseTest {

    @Test
    public void managerWalksStatesAndFiresEventsInOrder() throws Exception {
        final ClasspathResourceManager manager = new ClasspathResourceManager(new ResourceAttrs());
        final List<String> events = new ArrayList<String>();
        manager.addLifecycleListener(new LifecycleListener() {
            @Override
            public void onLifecycleEvent(LifecycleEvent event) {
                // Every event has to name the manager itself as its source.
                assertSame(manager, event.getLifecycle());
                events.add(event.getType());
            }
        });

        // start from NEW runs init first, so the init events come before the start events.
        manager.start();
        assertEquals(LifecycleState.STARTED, manager.getState());
        try {
            manager.destroy();
            fail("destroy while STARTED must be refused");
        } catch (ResourceLifecycleException e) {
            // A refused destroy leaves the state untouched.
            assertEquals(LifecycleState.STARTED, manager.getState());
        }
        // stop has to come before destroy; once stopped, destroy is accepted.
        manager.stop();
        manager.destroy();

        assertEquals(LifecycleState.DESTROYED, manager.getState());
        assertEquals(Arrays.asList("before_init", "after_init", "before_start", "after_start",
                "before_stop", "after_stop", "before_destroy", "after_destroy"), events);
    }
}
