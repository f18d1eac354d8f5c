/*
 * Tests ZookeeperResourceManager against a test ZooKeeper server, mostly through the static
 * registry. Each test writes a config with its own root path, so nodes from different tests never
 * collide. It then calls init and checks results through the manager and, where it matters,
 * through a separate plain Curator client that sees raw server paths. The tests cover node CRUD
 * under the root path, node and tree listeners, versioned writes, ephemeral nodes, locks,
 * connection-state listeners, restart and config errors.
 */
package cn.talreren.resource.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.listener.AbstractResourceChangeListener;
import cn.talreren.resource.listener.AbstractTreeResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.zookeeper.data.Stat;
import org.junit.Test;

public class ZookeeperResourceManagerTest extends ZookeeperTestBase {

    /**
     * Shorthand for a ZooKeeper resource with an address and a text value.
     */
    private static ZookeeperResource resource(String url, String value) {
        return new ZookeeperResource(new ResourceURL(url), value);
    }

    /**
     * Fetches the registered zk manager as its concrete type, which the methods outside the
     * generic interface need.
     */
    private static ZookeeperResourceManager zkManager() {
        return StaticResourceManagerUtil.getSpecificManager("zk", ZookeeperResourceManager.class);
    }

    @Test
    public void nodesAreWrittenReadListedAndDeletedUnderTheRootPath() throws Exception {
        init(zkConfig("zk.rootpath=/data"));
        ResourceURL url = new ResourceURL("zk://app/db.url");

        // add creates the node even though its parent app did not exist yet.
        StaticResourceManagerUtil.add(resource("zk://app/db.url", "jdbc:a"));
        assertEquals("jdbc:a", StaticResourceManagerUtil.get(url, String.class).get());
        StaticResourceManagerUtil.set(resource("zk://app/db.url", "jdbc:b"));
        assertEquals("jdbc:b", StaticResourceManagerUtil.get(url, String.class).get());
        assertTrue(StaticResourceManagerUtil.exists(url));
        assertEquals("zk://app/db.url", StaticResourceManagerUtil.getResourceManager("zk").getChildren(new ResourceURL("zk://app")).get(0).getUrl());
        try (CuratorFramework client = plainClient()) {
            assertEquals("jdbc:b", new String(client.getData().forPath("/data/app/db.url"), "UTF-8"));
        }

        assertTrue(StaticResourceManagerUtil.delete(url));
        assertFalse(StaticResourceManagerUtil.exists(url));
        // Unlike the classpath and local managers, this manager answers a missing node with a
        // resource whose content is null instead of throwing.
        assertNull(StaticResourceManagerUtil.get(new ResourceURL("zk://app/never"), String.class).get());
    }

    @Test
    public void nodeListenerRunsOnTheNodeExecutorUntilRemoved() throws Exception {
        // Listener callbacks run on a node executor with two threads and a queue of ten.
        init(zkConfig("zk.rootpath=/listen", "executor.node.threads=2", "executor.node.queueSize=10"));
        ResourceURL url = new ResourceURL("zk://node");
        StaticResourceManagerUtil.add(resource("zk://node", "v1"));
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

        StaticResourceManagerUtil.addListener(url, new AbstractResourceChangeListener<String>() {
            public String getName() {
                return "watcher";
            }

            public void onResourceChanged(String data) {
                seen.add(Thread.currentThread().getName() + " " + data);
            }
        });
        // The update reaches the listener asynchronously, so the test waits on the queue.
        StaticResourceManagerUtil.set(resource("zk://node", "v2"));

        String got = seen.poll(10, TimeUnit.SECONDS);
        // The thread name shows that the callback ran on the node executor and not on the writer's
        // thread.
        assertTrue(got, got != null && got.matches("nodeExecutor-\\d+ v2"));
        StaticResourceManagerUtil.delete(url);
        got = seen.poll(10, TimeUnit.SECONDS);
        // Deleting the node is reported as a change with null data.
        assertTrue(got, got != null && got.matches("nodeExecutor-\\d+ null"));
        StaticResourceManagerUtil.removeListener(url, "watcher");
        StaticResourceManagerUtil.set(resource("zk://node", "v3"));
        // After removal, a further write must not reach the listener within one second.
        assertNull(seen.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Skips events for other paths, such as those for the parent itself, and returns the first
     * event for the given path. It returns null once ten seconds pass with no event at all; every
     * unrelated event restarts that wait.
     */
    private static String next(BlockingQueue<String> events, String path) throws InterruptedException {
        for (String event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
            if (event.contains(" " + path + " ")) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void treeListenerSeesChildrenAddedUpdatedAndRemoved() throws Exception {
        init(zkConfig("zk.rootpath=/tree"));
        ResourceURL url = new ResourceURL("zk://parent");
        StaticResourceManagerUtil.add(resource("zk://parent", "p"));
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        TreeResourceChangeListener<String> listener = new AbstractTreeResourceChangeListener<String>() {
            public String getName() {
                return "tree";
            }

            public void onResourceChanged(EventType type, String path, String data) {
                events.add(type + " " + path + " " + data);
            }
        };
        // The tree listener sees changes to the node's descendants, reported with raw server
        // paths.
        StaticResourceManagerUtil.addTreeListener(url, listener);

        StaticResourceManagerUtil.add(resource("zk://parent/child", "1"));
        assertEquals("ADDED /tree/parent/child 1", next(events, "/tree/parent/child"));
        StaticResourceManagerUtil.set(resource("zk://parent/child", "2"));
        assertEquals("UPDATED /tree/parent/child 2", next(events, "/tree/parent/child"));
        StaticResourceManagerUtil.delete(new ResourceURL("zk://parent/child"));
        // A removal reports the last data the child held, "2", rather than null.
        assertEquals("REMOVED /tree/parent/child 2", next(events, "/tree/parent/child"));

        StaticResourceManagerUtil.removeTreeListener(url, listener);
        StaticResourceManagerUtil.add(resource("zk://parent/other", "3"));
        // Once removed, the listener receives nothing, not even for a new child.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void versionedWriteRefusesAStaleVersion() throws Exception {
        init(zkConfig("zk.rootpath=/versioned"));
        ResourceURL url = new ResourceURL("zk://counter");
        StaticResourceManagerUtil.add(resource("zk://counter", "1"));
        // get fills this Stat with the node's current version, which is 0 right after creation.
        Stat stat = new Stat();

        assertEquals("1", zkManager().get(url, stat).get());
        // Writing at version 0 succeeds and moves the node to version 1.
        zkManager().set(resource("zk://counter", "2"), stat.getVersion());
        assertEquals("2", StaticResourceManagerUtil.get(url, String.class).get());
        try {
            // Version 0 is now stale, so this write fails and the value stays "2".
            zkManager().set(resource("zk://counter", "3"), stat.getVersion());
            fail("a stale version must be refused");
        } catch (LOResourceException e) {
            assertEquals("2", StaticResourceManagerUtil.get(url, String.class).get());
        }
    }

    @Test
    public void ephemeralNodeEndsWithTheSession() throws Exception {
        init(zkConfig("zk.rootpath=/ephemeral"));
        // The node is ephemeral, tied to the manager's ZooKeeper session.
        zkManager().setWithEphemeralMode(resource("zk://session", "alive"));
        try (CuratorFramework client = plainClient()) {
            assertEquals("alive", new String(client.getData().forPath("/ephemeral/session"), "UTF-8"));
            // Shutting down closes that session, the server removes the node, and the separate
            // client finds it gone.
            StaticResourceManagerUtil.shutdownAll();
            assertNull(client.checkExists().forPath("/ephemeral/session"));
        }
    }

    @Test
    public void locksExcludeOtherHolders() throws Exception {
        init(zkConfig("zk.rootpath=/locks"));
        ResourceURL url = new ResourceURL("zk://mutex");
        // Two lock objects on the same address act as separate holders, even within one process.
        ZKInterProcessLock first = zkManager().getInterProcessLock(url);
        ZKInterProcessLock second = zkManager().getInterProcessLock(url);
        assertTrue(first.acquire(5, TimeUnit.SECONDS));
        // The second holder times out while the first one holds the lock.
        assertFalse(second.acquire(200, TimeUnit.MILLISECONDS));
        first.release();
        assertTrue(second.acquire(5, TimeUnit.SECONDS));
        second.release();

        ResourceURL rwUrl = new ResourceURL("zk://rw");
        ZKInterProcessReadWriteLock reader1 = zkManager().getInterProcessReadWriteLock(rwUrl);
        ZKInterProcessReadWriteLock reader2 = zkManager().getInterProcessReadWriteLock(rwUrl);
        ZKInterProcessReadWriteLock writer = zkManager().getInterProcessReadWriteLock(rwUrl);
        assertTrue(reader1.readLock().acquire(5, TimeUnit.SECONDS));
        assertTrue(reader2.readLock().acquire(5, TimeUnit.SECONDS));
        // Two read locks can be held together, but the write lock waits until both are released.
        assertFalse(writer.writeLock().acquire(200, TimeUnit.MILLISECONDS));
        reader1.readLock().release();
        reader2.readLock().release();
        assertTrue(writer.writeLock().acquire(5, TimeUnit.SECONDS));
        writer.writeLock().release();

        // createZkRWLock returns a plain Curator lock rather than a wrapper.
        InterProcessReadWriteLock curatorLock = zkManager().createZkRWLock(new ResourceURL("zk://curator"));
        assertTrue(curatorLock.writeLock().acquire(5, TimeUnit.SECONDS));
        assertTrue(curatorLock.writeLock().isAcquiredInThisProcess());
        curatorLock.writeLock().release();
    }

    @Test
    public void connectionStateListenerFollowsTheServerUntilRemoved() throws Exception {
        // The session timeout is longer than the planned outage, so a short stop should end in
        // RECONNECTED rather than LOST.
        init(zkConfig("zk.rootpath=/state", "session.timeout=20000", "connection.timeout=5000"));
        final BlockingQueue<ZKConnectionStateListener.ConnectionState> states = new LinkedBlockingQueue<ZKConnectionStateListener.ConnectionState>();
        ZKConnectionStateListener listener = new ZKConnectionStateListener() {
            public void stateChanged(ConnectionState newState) {
                states.add(newState);
            }
        };
        zkManager().addConnectionStateListener(listener);
        try {
            server.stop();
            assertEquals(ZKConnectionStateListener.ConnectionState.SUSPENDED, states.poll(10, TimeUnit.SECONDS));
            server.restart();
            assertEquals(ZKConnectionStateListener.ConnectionState.RECONNECTED, states.poll(20, TimeUnit.SECONDS));

            // After removal, a second outage must produce no callback within two seconds.
            zkManager().removeConnectionStateListener(listener);
            server.stop();
            assertNull(states.poll(2, TimeUnit.SECONDS));
        } finally {
            // The server is restarted in every case so that later tests find it running.
            server.restart();
        }
    }

    /**
     * Counts live threads whose names mark them as Curator tree-cache threads.
     */
    private static int treeCacheThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Curator-TreeCache")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void shutdownStopsTheManagerAndInitStartsAFreshOne() throws Exception {
        File conf = zkConfig("zk.rootpath=/restart");
        // Counted before init, so threads left behind by earlier tests are not blamed on this one.
        int threadsBefore = treeCacheThreads();
        init(conf);
        ZookeeperResourceManager before = zkManager();
        // A tree listener starts a tree cache, and shutdown has to end that cache's threads.
        StaticResourceManagerUtil.addTreeListener(new ResourceURL("zk://watched"), new AbstractTreeResourceChangeListener<String>() {
            public String getName() {
                return "tree";
            }

            public void onResourceChanged(EventType type, String path, String data) {
            }
        });
        StaticResourceManagerUtil.shutdownAll();
        assertEquals("DESTROYED", before.getStateName());
        // Threads may end a little after close, so the count is checked up to fifty times at 100
        // ms intervals, five seconds in all.
        for (int i = 0; i < 50 && treeCacheThreads() > threadsBefore; i++) {
            Thread.sleep(100);
        }
        assertEquals(threadsBefore, treeCacheThreads());

        // init after shutdownAll builds a new manager instance, and that instance works.
        init(conf);
        assertNotSame(before, zkManager());
        StaticResourceManagerUtil.add(resource("zk://again", "yes"));
        assertEquals("yes", StaticResourceManagerUtil.get(new ResourceURL("zk://again"), String.class).get());
    }

    @Test
    public void aStoppedManagerStartsAgainWithTheDefaultsItsFileLeavesOut() throws Exception {
        ResourceAttrs attrs = new ResourceAttrs();
        // Builds the manager directly from a single config file. zkConfig() with no settings
        // leaves out the root path.
        attrs.setAttr(ResourceAttrs.RESOURCE_CONFIG_URL, new File(zkConfig(), "test.zk.properties").getAbsolutePath());
        ZookeeperResourceManager manager = new ZookeeperResourceManager(attrs);
        manager.start();
        manager.stop();
        // A stopped manager has to start again. The node then lands under "/_lo", the root used
        // when the file names none.
        manager.start();
        try {
            manager.add(resource("zk://restarted", "yes"));
            try (CuratorFramework client = plainClient()) {
                assertEquals("yes", new String(client.getData().forPath("/_lo/restarted"), "UTF-8"));
            }
        } finally {
            // The manager is not registered, so it is stopped here.
            manager.stop();
        }
    }

    @Test
    public void badConfigFailsInitAndForeignUrlsAreRefused() throws Exception {
        File noServers = tmp.newFolder();
        // A config that has a root path but no server address.
        Files.write(new File(noServers, "test.zk.properties").toPath(), "zk.rootpath=/bad\n".getBytes("UTF-8"));
        // The second config spells the permission "Read", which init refuses, whereas the auth
        // test's "read" is accepted.
        for (File conf : new File[] {noServers, zkConfig("auth.anyone.permits=Read")}) {
            try {
                init(conf);
                fail("init must fail for " + conf);
            } catch (ResourceLifecycleException e) {
                // A failed init leaves no zk manager registered.
                assertNull(StaticResourceManagerUtil.getResourceManager("zk"));
            }
        }

        init(zkConfig("zk.rootpath=/foreign"));
        try {
            // Passing a non-zk URL to the zk manager directly is refused with
            // ResourceNotSupportException.
            zkManager().exists(new ResourceURL("local:///etc/hosts"));
            fail("a local URL is not the zk manager's");
        } catch (ResourceNotSupportException e) {
            // expected
        }
    }
}
