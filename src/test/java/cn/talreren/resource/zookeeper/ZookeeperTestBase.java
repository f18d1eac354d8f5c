/*
 * Test base class that runs one in-process ZooKeeper server for each test class, plus a fresh
 * temporary folder for each test. A test calls zkConfig to write test.zk.properties pointing at
 * the server, then init to load the static resource manager from that folder. After each test, the
 * manager, the product system property and the password coders are reset, so no test sees state
 * left by another.
 */
package cn.talreren.resource.zookeeper;

import cn.talreren.resource.ResourceConstants;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.security.PasswordCoderFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A real in-process ZooKeeper server, and a config folder holding test.zk.properties pointed at it.
 */
public abstract class ZookeeperTestBase {

    /**
     * Static so the class-level hooks can reach it, which means nodes written by one test remain
     * for later tests in the same class.
     */
    protected static TestingServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Passing true starts the server at once; its connect string is read from it rather than
        // fixed.
        server = new TestingServer(true);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void shutdown() {
        StaticResourceManagerUtil.shutdownAll();
        System.clearProperty(ResourceConstants.SYSTEM_KEY_ISPRODUCT);
        PasswordCoderFactory.cleanup();
    }

    /** A config folder whose zk file holds the server address and the given lines. */
    protected File zkConfig(String... lines) throws Exception {
        File conf = tmp.newFolder();
        List<String> all = new ArrayList<String>(Arrays.asList(lines));
        // Index 0 puts the servers line first, ahead of the caller's lines; zkConfig("a=1") writes
        // two lines.
        all.add(0, "servers=" + server.getConnectString());
        Files.write(new File(conf, "test.zk.properties").toPath(), all, StandardCharsets.UTF_8);
        return conf;
    }

    protected static void init(File conf) throws Exception {
        Properties props = new Properties();
        props.setProperty(ResourceConstants.RESOURCE_CONFIG_PATH_KEY, conf.getAbsolutePath());
        StaticResourceManagerUtil.initResourceManager(props);
    }

    /** A Curator client without credentials; the caller closes it. */
    protected static CuratorFramework plainClient() throws Exception {
        CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        client.start();
        // Waits with no timeout, so the client is connected before it is returned.
        client.blockUntilConnected();
        return client;
    }
}
