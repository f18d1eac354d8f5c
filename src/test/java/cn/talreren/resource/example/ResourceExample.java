/*
 * Walks the registry end to end against a live ZooKeeper server. It initialises
 * StaticResourceManagerUtil from a config folder given on the command line, then reads and lists
 * local files and writes a node. Next it registers a change listener and waits for its callback
 * after an update, then takes and releases an inter-process lock. The finally block shuts the
 * registry down even when a step fails.
 */
package cn.talreren.resource.example;

import cn.talreren.resource.ResourceConstants;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.listener.AbstractResourceChangeListener;
import cn.talreren.resource.zookeeper.ZookeeperResource;
import cn.talreren.resource.zookeeper.ZookeeperResourceManager;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads a local file, writes and watches a ZooKeeper node and takes a lock, against the ZooKeeper
 * server named in CONF_DIR/demo.zk.properties. Usage: ResourceExample CONF_DIR
 */
public class ResourceExample {

    public static void main(String[] args) throws Exception {
        File conf = new File(args[0]).getAbsoluteFile();
        Properties props = new Properties();
        // The ZooKeeper settings come from demo.zk.properties in this folder. Without that file
        // the zk manager is absent and the zk steps below cannot run.
        props.setProperty(ResourceConstants.RESOURCE_CONFIG_PATH_KEY, conf.getPath());
        StaticResourceManagerUtil.initResourceManager(props);
        try {
            ResourceURL configFile = new ResourceURL("local://" + new File(conf, "demo.zk.properties").getPath());
            System.out.println("local file " + configFile + ":\n" + StaticResourceManagerUtil.get(configFile, String.class).get());
            System.out.println("files in " + conf + ": " + StaticResourceManagerUtil.getResourceManager("local").getChildren(new ResourceURL("local://" + conf.getPath())));

            // zk addresses are relative to the configured root path, so this node sits under that
            // root on the server.
            ResourceURL node = new ResourceURL("zk://greeting");
            // add creates the node; set changes it further down.
            StaticResourceManagerUtil.add(new ZookeeperResource(node, "hello"));
            System.out.println("wrote " + node + " = " + StaticResourceManagerUtil.get(node, String.class).get());

            // The listener counts the latch down, so the main thread can wait for the callback
            // without polling.
            final CountDownLatch changed = new CountDownLatch(1);
            StaticResourceManagerUtil.addListener(node, new AbstractResourceChangeListener<String>() {
                public String getName() {
                    return "example";
                }

                public void onResourceChanged(String data) {
                    System.out.println("listener saw " + data);
                    changed.countDown();
                }
            });
            // This write triggers the node listener, which runs on another thread.
            StaticResourceManagerUtil.set(new ZookeeperResource(node, "hello again"));
            // The result of await is ignored, so after ten seconds the example moves on whether or
            // not the listener fired.
            changed.await(10, TimeUnit.SECONDS);
            System.out.println("read back " + node + " = " + StaticResourceManagerUtil.get(node, String.class).get());

            // getSpecificManager returns the zk manager typed as ZookeeperResourceManager, which
            // gives access to the lock factories that the generic interface does not offer.
            ZookeeperResourceManager zk = StaticResourceManagerUtil.getSpecificManager("zk", ZookeeperResourceManager.class);
            ZKInterProcessLock lock = zk.getInterProcessLock(new ResourceURL("zk://locks/example"));
            // acquire waits up to ten seconds and reports whether the lock was taken.
            System.out.println("lock acquired: " + lock.acquire(10, TimeUnit.SECONDS));
            lock.release();
            System.out.println("lock released");
        } finally {
            StaticResourceManagerUtil.shutdownAll();
        }
    }
}
