/*
 * Wraps a Curator client to provide the project's ZKClient contract over ZooKeeper: string reads
 * and writes decoded with a configured charset, node and subtree change listeners,
 * connection-state listeners and inter-process locks. A constructor or setConnectString stores the
 * settings, and start then builds the optional notification executor and the CuratorFramework.
 * Every other operation uses that framework, so start must run first. Listener registration keeps
 * one shared cache per path in nodeCaches or treeCaches, guarded by a per-path ReentrantLock from
 * listenerLocks, and closes that cache when its last listener is removed. stop closes the caches,
 * then the framework, then the executor; failures surface as LOResourceException, with missing
 * nodes handled specially in delete and the get methods.
 */
package cn.talreren.resource.zookeeper.curator;

import cn.talreren.resource.CommonUtils;
import cn.talreren.resource.LogUtil;
import cn.talreren.resource.concurrent.NamePrefixedThreadFactory;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.security.PasswordCoderFactory;
import cn.talreren.resource.zookeeper.ZKClient;
import cn.talreren.resource.zookeeper.ZKConnectionStateListener;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorZKClient implements ZKClient<String> {

    static final Logger logger = LoggerFactory.getLogger(CuratorZKClient.class);

    /**
     * Property keys read only by the full constructor; both values must be non-blank for
     * startExecutors to build an executor.
     */
    public final static String KEY_EXECUTOR_NODE_THREADS = "executor.node.threads";
    public final static String KEY_EXECUTOR_NODE_QUEUESIZE = "executor.node.queueSize";
    /**
     * Thread-name prefix handed to NamePrefixedThreadFactory for notification threads.
     */
    public final static String NODE_EXECUTOR_NAME = "nodeExecutor-";
    
    public static final String ZK_SERVER_SPLITER = ",";

    public static final String KEY_ZK_CURATOR_CONNECT_STRING = "zk.curator.connectString";


    /**
     * Comma-joined host list used as the Curator connect string; built by the list constructors or
     * assigned by setConnectString.
     */
    private String servers;

    /**
     * 超时
     */
    private int connectionTimeoutInMillis = 10000;

    /**
     * session超时
     */
    private int sessionTimeoutInMillis = 30000;

    /**
     * 编码
     */
    private Charset charset = Charsets.UTF_8;


    /**
     * Raw property strings, parsed only in startExecutors; the other constructors leave them null,
     * which means no executor is built.
     */
    private String nodeExecutorThreads;
    private String nodeExecutorQueueSize;

    /**
     * Runs node-cache notifications when configured; while null, DefaultNodeCacheListener calls
     * listeners on the thread that delivered the change.
     */
    private ExecutorService nodeCacheExecutor;

    private String user;

    /**
     * Held in encoded form; start decodes it through PasswordCoderFactory just before building the
     * authorised client.
     */
    private String passwd;

    private String scheme;

    /**
     * Passed with user and the decoded password to CuratorDigestACLProvider; only read when user
     * is non-null.
     */
    private int[] perms;

    /**
     * Per-path locks that serialise cache creation, listener add/remove and cache closing for one
     * path; node and tree listeners on the same path share the same lock.
     */
    private final ConcurrentHashMap<String, ReentrantLock> listenerLocks = new ConcurrentHashMap<String, ReentrantLock>();
    /**
     * One cache per watched path, shared by all node listeners registered for that path.
     */
    private final ConcurrentHashMap<String, LONodeCache> nodeCaches = new ConcurrentHashMap<String, LONodeCache>();
    private final ConcurrentHashMap<String, TreeCacheExt> treeCaches = new ConcurrentHashMap<String, TreeCacheExt>();

    /**
     * CuratorFramework
     */
    private CuratorFramework curatorFramework;

    /**
     * Needed with the no-argument constructor, since start passes servers straight to the Curator
     * builder.
     */
    public void setConnectString(String connectString) {
        this.servers = connectString;
    }

    public CuratorZKClient() {

    }

    /**
     * Joins the servers with commas, e.g. ["a:2181","b:2181"] gives "a:2181,b:2181," and the
     * trailing comma is then removed; executor properties stay unset, so notifications run inline.
     */
    public CuratorZKClient(List<String> serverList, int connectionTimeoutInMillis,
                           int sessionTimeoutInMillis, Charset charset) {
        StringBuilder sb = new StringBuilder();
        for (String s : serverList) {
            sb.append(s).append(ZK_SERVER_SPLITER);
        }
        // Drops the final separator; the list must be non-empty, because an empty list leaves
        // length 0 and deleteCharAt(-1) throws.
        sb.deleteCharAt(sb.length() - 1);
        this.servers = sb.toString();
        this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        this.sessionTimeoutInMillis = sessionTimeoutInMillis;
        this.charset = charset;
    }

    /**
     * Same joining as the shorter constructor, plus digest credentials and executor settings;
     * configProps must be non-null because its properties are read directly.
     */
    public CuratorZKClient(List<String> serverList, int connectionTimeoutInMillis,
                           int sessionTimeoutInMillis, Charset charset,
                           String user, String passwd, String scheme, int[] perms, Properties configProps) {
        StringBuilder sb = new StringBuilder();
        for (String s : serverList) {
            sb.append(s).append(ZK_SERVER_SPLITER);
        }
        sb.deleteCharAt(sb.length() - 1);
        this.servers = sb.toString();
        this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        this.sessionTimeoutInMillis = sessionTimeoutInMillis;
        this.charset = charset;

        this.user = user;
        this.passwd = passwd;
        this.scheme = scheme;
        this.perms = perms;

        // 线程池配置
        this.nodeExecutorThreads = configProps.getProperty(KEY_EXECUTOR_NODE_THREADS);
        this.nodeExecutorQueueSize = configProps.getProperty(KEY_EXECUTOR_NODE_QUEUESIZE);
    }

    /**
     * Builds a fixed-size pool (core equals max) only when both properties are present;
     * non-numeric values throw NumberFormatException, which start catches and wraps.
     * CallerRunsPolicy makes the notifying thread run the task itself once all threads are busy
     * and the queue is full.
     */
    private void startExecutors() {
        if (StringUtils.isNotBlank(nodeExecutorThreads) &&
                StringUtils.isNotBlank(nodeExecutorQueueSize)) {
            // 线程池数目
            int threads = Integer.valueOf(nodeExecutorThreads);
            // 队列大小
            int queueSize = Integer.valueOf(nodeExecutorQueueSize);
            // A queue size of 1 selects a SynchronousQueue, which holds nothing, so a task either
            // goes straight to a free thread or runs on the caller.
            if (queueSize == 1) {// 无队列
                this.nodeCacheExecutor = new ThreadPoolExecutor(threads, threads,
                        1L, TimeUnit.HOURS,
                        new SynchronousQueue(),
                        new NamePrefixedThreadFactory(NODE_EXECUTOR_NAME),
                        new ThreadPoolExecutor.CallerRunsPolicy());

            } else {
                // Any other size becomes a bounded ArrayBlockingQueue of that capacity; a size of
                // 0 or less makes the constructor throw.
                this.nodeCacheExecutor = new ThreadPoolExecutor(threads, threads,
                        1L, TimeUnit.HOURS,
                        new ArrayBlockingQueue(queueSize),
                        new NamePrefixedThreadFactory(NODE_EXECUTOR_NAME),
                        new ThreadPoolExecutor.CallerRunsPolicy());
            }
        }
    }

    /**
     * Shuts the pool down and waits for queued tasks, then nulls the field, so a later start can
     * build a fresh pool.
     */
    private void stopExecutors() {
        if (this.nodeCacheExecutor != null) {
            this.nodeCacheExecutor.shutdown();
            try {
                // Waits at most 60 000 ms; on interruption the wait ends with a warning and the
                // field is still cleared.
                this.nodeCacheExecutor.awaitTermination(60 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.warn("executors exited while having running tasks", e);
            }
            this.nodeCacheExecutor = null;
        }
    }

    /**
     * Builds the executor first, then the framework, with or without digest authentication
     * depending on whether user was set. Any failure stops the executor again and is wrapped in
     * LOResourceException.
     */
    @Override
    public void start() throws LOResourceException {
        try {
            startExecutors();
            // One retry after a 1000 ms sleep for failed ZooKeeper operations.
            RetryPolicy retryPolicy = new RetryNTimes(1, 1000);
            // Without a user the client connects with no ACL provider and sends no authorization.
            if (this.user == null) {
                CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
                builder.connectString(this.servers);
                builder.sessionTimeoutMs(this.sessionTimeoutInMillis);
                builder.connectionTimeoutMs(this.connectionTimeoutInMillis);
                builder.retryPolicy(retryPolicy);
                this.curatorFramework = builder.build();
            } else {
                String decoded = PasswordCoderFactory.getPasswordCoder().decodePassword(this.passwd);

                CuratorDigestACLProvider aclProvider = new CuratorDigestACLProvider(this.user, decoded, this.perms);

                // Credentials sent as "user:password", e.g. user "app" with decoded "pw" gives
                // "app:pw", encoded with the configured charset and tagged with scheme.
                String userpasswd = this.user + ":" + decoded;

                CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
                builder.connectString(this.servers);
                builder.sessionTimeoutMs(this.sessionTimeoutInMillis);
                builder.connectionTimeoutMs(this.connectionTimeoutInMillis);
                builder.retryPolicy(retryPolicy);
                builder.aclProvider(aclProvider);
                builder.authorization(this.scheme, userpasswd.getBytes(charset));
                this.curatorFramework = builder.build();
            }

            // Building does not connect; starting the framework begins the connection, and only
            // then can the create, get and cache methods be used.
            this.curatorFramework.start();
        } catch (Exception e) {
            // Shuts the pool down so a failed start leaves no notification threads behind.
            stopExecutors();
            throw new LOResourceException("ZKClient start exception.", e);
        }
    }

    @Override
    public void stop() throws LOResourceException {
        try {
            // Node and tree caches are closed before the framework they use is closed.
            for (LONodeCache nodeCache : this.nodeCaches.values()) {
                nodeCache.close();
            }
            this.nodeCaches.clear();

            for (TreeCacheExt treeCache : this.treeCaches.values()) {
                treeCache.close();
            }
            this.treeCaches.clear();

            // The null check lets stop run before start or a second time without touching a closed
            // framework.
            if (this.curatorFramework != null) {
                this.curatorFramework.close();
                this.curatorFramework = null;
            }

            // Old locks are discarded; later listener calls create new ones on demand.
            listenerLocks.clear();
            stopExecutors();
        } catch (Exception e) {
            throw new LOResourceException("ZKClient start exception.", e);
        }
    }

    /**
     * Defaults to creating missing parent nodes and to null data.
     */
    @Override
    public void create(String path) throws LOResourceException {
        this.create(path, true);
    }

    @Override
    public void create(String path, boolean creatingParentsIfNeeded)
            throws LOResourceException {
        this.create(path, null, creatingParentsIfNeeded);
    }

    @Override
    public void create(String path, byte[] bytes) throws LOResourceException {
        this.create(path, bytes, true);
    }

    /**
     * Fails, wrapped in LOResourceException, if the node already exists; without
     * creatingParentsIfNeeded a missing parent also fails.
     */
    @Override
    public void create(String path, byte[] bytes,
                       boolean creatingParentsIfNeeded)
            throws LOResourceException {
        try {
            CreateBuilder createBuilder = curatorFramework.create();
            if (creatingParentsIfNeeded) {
                createBuilder.creatingParentsIfNeeded();
            }
            createBuilder.forPath(path, bytes);
        } catch (Exception e) {
            throw new LOResourceException(e);
        }
    }

    /**
     * Deletes without a version check and without recursion, so ZooKeeper rejects a node that
     * still has children and that error is wrapped.
     */
    @Override
    public void delete(String path) throws LOResourceException {
        try {
            curatorFramework.delete().forPath(path);
        } catch (Exception e) {
            // A missing node is only logged, so deleting twice is not an error.
            if (e instanceof KeeperException.NoNodeException) {
                logger.warn("ZooKeeper 'delete', not exist, path: #{}#.", path);
            } else {
                throw new LOResourceException(e);
            }
        }

    }

    /**
     * Returns true only when ZooKeeper returns a Stat for the path; connection errors are wrapped,
     * not reported as false.
     */
    @Override
    public boolean exists(String path) throws LOResourceException {
        boolean result = false;
        try {
            Stat stat = curatorFramework.checkExists().forPath(path);
            if (stat != null) {
                result = true;
            }
        } catch (Exception e) {
            throw new LOResourceException(e);
        }
        return result;
    }

    /**
     * Defaults to returning null instead of throwing when the node is missing.
     */
    @Override
    public String get(String path) throws LOResourceException {
        return this.get(path, true);
    }

    @Override
    public String get(String path, boolean returnEmptyIfNotExist)
            throws LOResourceException {
        // Stays null both for a missing node (when the flag is true) and for a node with
        // zero-length data, so callers cannot tell these two apart.
        String s = null;
        byte[] data = new byte[0];
        try {
            data = curatorFramework.getData().forPath(path);
        } catch (Exception e) {
            LOResourceException exception = null;
            // A missing node becomes ResourceNotFoundException, which is thrown only when
            // returnEmptyIfNotExist is false; every other failure becomes a plain
            // LOResourceException.
            if (e instanceof KeeperException.NoNodeException) {
                exception = new ResourceNotFoundException(e);
                if (returnEmptyIfNotExist) {
                    logger.debug(" ZooKeeper 'get', not exist, path: #{}#.", path);
                    return s;
                }
            } else {
                exception = new LOResourceException(e);
            }
            throw exception;
        }

        // Only non-empty data is decoded; e.g. a node holding no bytes yields null rather than "".
        if (data.length > 0) {
            s = new String(data, this.charset);
        }
        return s;
    }

    @Override
    public void set(String path, String s) throws LOResourceException {
        this.set(path, s, true);
    }


    @Override
    public List<String> getChildren(String path) throws LOResourceException {
        try {
            return curatorFramework.getChildren().forPath(path);
        } catch (Exception e) {
            throw new LOResourceException(e);
        }
    }


    /**
     * Delegates with returnEmptyIfNotExist set to true.
     */
    @Override
    public String getDataWithStat(String path, Stat stat)
            throws LOResourceException {
        return this.getDataWithStat(path, stat, true);
    }

    /**
     * @param returnEmptyIfNotExist 节点不存在时是否返回null而不抛出异常
     */
    public String getDataWithStat(String path, Stat stat,
                                  Boolean returnEmptyIfNotExist)
            throws LOResourceException {
        // Works like get, but ZooKeeper also fills the caller's Stat. That Stat is left untouched
        // when the node is missing and null is returned.
        String s = null;
        byte[] data = new byte[0];
        try {
            // The filled Stat carries the node's version, which a caller can pass to
            // setWithVersion for a conditional update.
            data = curatorFramework.getData().storingStatIn(stat).forPath(path);
        } catch (Exception e) {
            LOResourceException exception = null;
            if (e instanceof KeeperException.NoNodeException) {
                exception = new ResourceNotFoundException(e);
                if (returnEmptyIfNotExist) {
                    logger.debug(" ZooKeeper 'get', not exist, path: #{}#.", path);
                    return s;
                }
            } else {
                exception = new LOResourceException(e);
            }
            throw exception;
        }

        if (data.length > 0) {
            s = new String(data, this.charset);
        }
        return s;
    }



    /**
     * Checks existence first, then either creates the node with missing parents or overwrites its
     * data unconditionally.
     */
    @Override
    public void set(String path, String s, boolean createNodeIfNotExist)
            throws LOResourceException {
        boolean exists = this.exists(path);
        byte[] data = s.getBytes(this.charset);
        try {
            // With the node missing and createNodeIfNotExist false, setData fails with
            // NoNodeException, which is wrapped.
            if (!exists && createNodeIfNotExist) {
                this.create(path, data);
            } else {
                curatorFramework.setData().forPath(path, data);
            }
        } catch (Exception e) {
            throw new LOResourceException(e);
        }
    }

    /**
     * Creates an ephemeral node that ZooKeeper deletes when this client's session ends. It fails
     * if the node already exists, and parents are not created.
     */
    @Override
    public void setWithEphemeralMode(String path, String s) throws LOResourceException {
        try {
            byte[] data = s.getBytes(this.charset);
            curatorFramework.create().
                    withMode(CreateMode.EPHEMERAL)
                    .forPath(path, data);
        } catch (Exception e) {
            throw new LOResourceException(e);
        }
    }


    /**
     * Like set, but the update applies only if the node's current version equals iVersion; when
     * the node is created instead, the version is ignored.
     */
    @Override
    public void setWithVersion(String path, String s, int iVersion, boolean createNodeIfNotExist)
            throws LOResourceException {
        boolean exists = this.exists(path);
        byte[] data = s.getBytes(this.charset);
        try {
            if (!exists && createNodeIfNotExist) {
                this.create(path, data);
            } else {
                // A version mismatch makes ZooKeeper reject the write with BadVersionException,
                // wrapped here; ZooKeeper treats -1 as matching any version.
                curatorFramework.setData().withVersion(iVersion).forPath(path, data);
            }
        } catch (Exception e) {
            throw new LOResourceException(e);
        }
    }


    /**
     * Under the path's lock, reuses or creates the path's node cache and attaches a wrapper that
     * forwards changes, optionally through nodeCacheExecutor.
     */
    @Override
    public void addListener(String path, ResourceChangeListener<String> listener) throws LOResourceException {
        ReentrantLock listenerLock = this.getListenerLock(path);
        listenerLock.lock();
        try {
            LONodeCache nodeCache = nodeCaches.get(path);
            // Only the first listener for a path creates and starts a cache; the lock keeps two
            // callers from creating two caches for the same path.
            if (nodeCache == null) {
                nodeCache = createNodeCache(path);
                nodeCaches.put(path, nodeCache);
            }
            // The wrapper's equality uses only listener.getName(), which is how removeListener can
            // find it again with a fresh wrapper.
            NodeCacheListener nodeCacheListener = new DefaultNodeCacheListener(
                    listener.getName(), nodeCache, listener, nodeCacheExecutor);
            nodeCache.getListenable().addListener(nodeCacheListener);
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     *  zk状态监听
     */
    @Override
    public void addConnectionStateListener(ZKConnectionStateListener listener) {
        // Requires start to have run, since curatorFramework is null before that; each call
        // registers a new proxy around the listener.
        this.curatorFramework.getConnectionStateListenable()
                .addListener(new ConnectionStateListenerProxy(listener));
    }

    @Override
    public void removeConnectionStateListener(ZKConnectionStateListener listener) {
        // A fresh proxy can match the registered one because the proxy's equals and hashCode
        // compare only the wrapped listener.
        this.curatorFramework.getConnectionStateListenable()
                .removeListener(new ConnectionStateListenerProxy(listener));
    }

    /**
     * Starts the cache with true before returning it; if starting fails, the cache is closed and
     * the error is rethrown as LOResourceException.
     */
    private LONodeCache createNodeCache(String path) throws LOResourceException {
        LONodeCache nodeCache = new LONodeCache(curatorFramework, path);
        try {
            nodeCache.start(true);
        } catch (Exception e) {
            logger.error("createNodeCache exception.", e);
            if (nodeCache != null) {
                try {
                    nodeCache.close();
                } catch (Exception closeExp) {
                    logger.error("createNodeCache exception.", e);
                }
            }
            throw new LOResourceException(e);
        }
        return nodeCache;
    }

    /**
     * Removes the wrapper matching the listener's name and closes the path's cache once none
     * remain; a path with no cache only logs a warning.
     */
    @Override
    public void removeListener(String path, ResourceChangeListener<String> listener) {
        ReentrantLock listenerLock = this.getListenerLock(path);
        listenerLock.lock();
        try {
            LONodeCache nodeCache = nodeCaches.get(path);
            if (nodeCache == null) {
                LogUtil.warn(logger, "nodeCache remove a non-existed listenable object,name:{},path:{}", listener.getName(), path);
            } else {
                ListenerContainer<NodeCacheListener> listenable = nodeCache.getListenable();
                if (listenable != null) {
                    // Matches by name, so any registered wrapper whose listener has the same name
                    // is the one removed.
                    listenable.removeListener(new DefaultNodeCacheListener(listener.getName(), nodeCache, listener, nodeCacheExecutor));
                    // Closing happens through removeListeners, which takes the same lock again;
                    // ReentrantLock lets this thread re-enter.
                    if (listenable.size() == 0) {
                        //如果没listener了，关闭nodecache
                        this.removeListeners(path);
                    }
                } else {
                    LogUtil.warn(logger, "nodeCache remove a non-existed listenable object,name:{},path:{}", listener.getName(), path);
                }
            }
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Removes and closes the path's node cache, dropping all its listeners, and releases the
     * path's lock entry.
     */
    @Override
    public void removeListeners(String path) {
        ReentrantLock listenerLock = this.getListenerLock(path);
        listenerLock.lock();
        try {
            LONodeCache nodeCache = nodeCaches.remove(path);
            if (nodeCache != null) {
                nodeCache.close();
            }
            // The map entry is dropped only if it still holds this lock instance; a later call for
            // the path obtains a new lock.
            removeListenerLock(path, listenerLock);
        } catch (Exception e) {
            // Close failures are rethrown unchecked, since this method declares no checked
            // exception.
            throw new RuntimeException(e);
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Same pattern as addListener, but with one subtree cache per path; each wrapper records the
     * path so it can check that cache's initialization.
     */
    @Override
    public void addTreeListener(String path, TreeResourceChangeListener<String> listener)
            throws LOResourceException {
        ReentrantLock listenerLock = this.getListenerLock(path);
        listenerLock.lock();
        try {
            TreeCacheExt treeCache = treeCaches.get(path);
            if (treeCache == null) {
                treeCache = createTreeCache(path);
                treeCaches.put(path, treeCache);
            }
            TreeCacheListener treeCacheListener = new DefaultTreeCacheListener(listener, path);
            treeCache.getListenable().addListener(treeCacheListener);
        } finally {
            listenerLock.unlock();
        }

    }

    /**
     * Starts the tree cache, and on failure closes it and rethrows as LOResourceException.
     */
    private TreeCacheExt createTreeCache(String path) throws LOResourceException {
        TreeCacheExt treeCache = new TreeCacheExt(curatorFramework, path);
        try {
            treeCache.start();
        } catch (Exception e) {
            logger.error("createTreeCache exception.", e);
            if (treeCache != null) {
                try {
                    treeCache.close();
                } catch (Exception closeExp) {
                    logger.error("createTreeCache exception.", e);
                }
            }
            throw new LOResourceException(e);
        }
        return treeCache;
    }

    /**
     * Finds the wrapper by the wrapped listener, removes it, and closes the tree cache once its
     * listener container is empty.
     */
    @Override
    public void removeTreeListener(String path, TreeResourceChangeListener<String> listener)
            throws LOResourceException {
        ReentrantLock listenerLock = this.getListenerLock(path);
        listenerLock.lock();
        try {
            TreeCache treeCache = treeCaches.get(path);
            if (treeCache == null) {
                LogUtil.warn(logger, "treeCache remove a non-existed listenable object,path:{}", path);
                return;
            }
            ListenerContainer<TreeCacheListener> listenable = (ListenerContainer<TreeCacheListener>) treeCache.getListenable();
            // The one-argument wrapper suffices because DefaultTreeCacheListener equality ignores
            // listenPath.
            listenable.removeListener(new DefaultTreeCacheListener(listener));
            if (listenable.size() == 0) {
                //如果没listener了，关闭treecache
                this.removeTreeListeners(path);
            }
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Removes and closes the path's tree cache with all its listeners, then drops the path's lock
     * entry as removeListeners does.
     */
    @Override
    public void removeTreeListeners(String path) throws LOResourceException {
        ReentrantLock listenerLock = this.getListenerLock(path);
        listenerLock.lock();
        try {
            TreeCache treeCache = treeCaches.remove(path);
            if (treeCache != null) {
                treeCache.close();
            }
            removeListenerLock(path, listenerLock);
        } catch (Exception e) {
            throw new LOResourceException(e);
        } finally {
            listenerLock.unlock();
        }

    }

    /**
     * Fast path reads the map; on a miss, putIfAbsent decides the winner so concurrent callers for
     * one key all get the same lock instance.
     */
    private ReentrantLock getListenerLock(String lockKey) {
        ReentrantLock lock = listenerLocks.get(lockKey);
        if (lock != null) {
            return lock;
        } else {
            lock = new ReentrantLock();
            ReentrantLock existLock = listenerLocks.putIfAbsent(lockKey, lock);
            if (existLock == null) {
                return lock;
            } else {
                return existLock;
            }
        }
    }

    /**
     * Compares the instance so that a lock created after an earlier removal is not discarded by
     * mistake.
     */
    private void removeListenerLock(String lockKey, ReentrantLock lock) {
        ReentrantLock currentLock = listenerLocks.get(lockKey);
        if (currentLock != null && currentLock.equals(lock)) {
            listenerLocks.remove(lockKey);
        }
    }


    /**
     * 重写hashcode equals方法
     */
    private class ConnectionStateListenerProxy implements ConnectionStateListener {

        /**
         * Adapts a project connection listener to Curator; equality and hash delegate to this
         * listener so add and remove can match.
         */
        private ZKConnectionStateListener listener;

        public ConnectionStateListenerProxy(ZKConnectionStateListener listener) {
            this.listener = listener;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((listener == null) ? 0 : listener.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ConnectionStateListenerProxy other = (ConnectionStateListenerProxy) obj;
            if (listener == null) {
                if (other.listener != null)
                    return false;
            } else if (!listener.equals(other.listener))
                return false;
            return true;
        }

        @Override
        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            // Maps Curator's state to the project enum by constant name, so that enum must define
            // every Curator state name or valueOf throws.
            listener.stateChanged(ZKConnectionStateListener.ConnectionState.valueOf(newState.name()));
        }

    }

    /**
     * 重写 hashcode equals方法
     */
    private class DefaultTreeCacheListener implements TreeCacheListener {

        private final TreeResourceChangeListener<String> listener;

        /**
         * Tree events are decoded with UTF-8 here regardless of the client's charset field.
         */
        private Charset charset = Charsets.UTF_8;

        /**
         * Stays "" for wrappers built only to remove a listener; registered wrappers hold the
         * watched path used to find their tree cache.
         */
        private String listenPath="";

        private DefaultTreeCacheListener(TreeResourceChangeListener<String> listener) {
            this.listener = listener;
        }

        private DefaultTreeCacheListener(TreeResourceChangeListener<String> listener,String listenPath) {
            this.listener = listener;
            this.listenPath = listenPath;
        }

        /**
         * Pulls path and decoded data from the event when present, then drops initialization and
         * pre-initialization events before dispatching add, update and remove to the listener.
         */
        @Override
        public void childEvent(CuratorFramework client, TreeCacheEvent event)
                throws Exception {
            ChildData data = event.getData();
            String eventPath = null;
            String eventData = null;
            if (data != null) {
                eventPath = data.getPath();

                if (data.getData() != null) {
                    eventData = new String(data.getData(), this.charset);
                }
            }
            // The initialization event is only logged and never reaches the listener.
            if (event.getType().equals(TreeCacheEvent.Type.INITIALIZED)){
                logger.info(String.format("##TreeCache %s initialized##", this.listenPath));
                return;
            }else{
                //当接受到子节点事件类型，并且listenpath对应的treecache不在initialized状态，return
                TreeCacheExt treeCache = treeCaches.get(this.listenPath);
                // While the cache for listenPath reports that it is not initialized, node events
                // are dropped; if no cache is registered for that path, events pass through.
                if ((treeCache != null ) && (!treeCache.isInitialed())){
                    return ;
                }
            }
            // Types other than the three handled cases, such as connection events, fall through
            // with no callback.
            switch (event.getType()) {
                case NODE_ADDED: {
                    // Runs the callback with the listener's class loader as context loader and
                    // restores the previous one in finally, even if the callback throws.
                    ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
                    ClassLoader listenerClassLoader = listener.getListenerClassLoader();
                    CommonUtils.overrideThreadContextClassLoader(listenerClassLoader);
                    try {
                        this.listener.onResourceChanged(TreeResourceChangeListener.EventType.ADDED, eventPath, eventData);
                    } finally {
                        CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
                    }
                    break;
                }

                case NODE_UPDATED: {
                    ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
                    ClassLoader listenerClassLoader = listener.getListenerClassLoader();
                    CommonUtils.overrideThreadContextClassLoader(listenerClassLoader);
                    try {
                        this.listener.onResourceChanged(TreeResourceChangeListener.EventType.UPDATED, eventPath, eventData);
                    } finally {
                        CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
                    }
                    break;
                }

                case NODE_REMOVED: {
                    ClassLoader oldContextClassLoader = Thread.currentThread()
                            .getContextClassLoader();
                    ClassLoader listenerClassLoader = this.listener.getListenerClassLoader();
                    CommonUtils.overrideThreadContextClassLoader(listenerClassLoader);
                    try {
                        this.listener.onResourceChanged(TreeResourceChangeListener.EventType.REMOVED, eventPath, eventData);
                    } finally {
                        CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
                    }
                    break;
                }
            }

        }

        /**
         * Hash uses only the wrapped listener, matching equals; e.g. a null listener hashes to 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((listener == null) ? 0 : listener.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DefaultTreeCacheListener other = (DefaultTreeCacheListener) obj;
            if (listener == null) {
                if (other.listener != null)
                    return false;
            } else if (!listener.equals(other.listener))
                return false;
            return true;
        }

    }

    /**
     * 重写hashcode equals方法
     */
    static class DefaultNodeCacheListener implements NodeCacheListener {

        /**
         * The sole equality key, taken from the listener's getName.
         */
        private String name;

        private LONodeCache nodeCache;

        private Charset charset = Charsets.UTF_8;

        private ResourceChangeListener<String> listener;

        /**
         * Shared pool from the client, or null for inline delivery.
         */
        private ExecutorService executorService;
        public DefaultNodeCacheListener(String name, LONodeCache nodeCache,
                                        ResourceChangeListener<String> listener,
                                        ExecutorService executorService) {
            this.name = name;
            this.nodeCache = nodeCache;
            this.listener = listener;
            this.executorService = executorService;
        }

        /**
         * Either queues doExecute on the executor or runs it directly on the notifying thread.
         */
        @Override
        public void nodeChanged() throws Exception {
            // With an executor, exceptions are logged inside the task; inline, they propagate to
            // whoever called nodeChanged.
            if (this.executorService != null) {
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doExecute();
                        } catch (Exception e) {
                            logger.error("nodeCache listener error.", e);
                        }
                    }
                });
            } else {
                // direct in current thread
                this.doExecute();
            }
        }

        final void doExecute() {
            // The cache's data is read when the task runs, not when the change fired. With an
            // executor, a later value may be delivered, and several queued tasks can see the same
            // value.
            // A deleted node has no current data, and the listener then receives null.
            ChildData currentData = nodeCache.getCurrentData();
            String value = currentData == null ? null : new String(currentData.getData(), this.charset);
            // Swaps in the listener's class loader for the callback and restores the previous one
            // afterwards.
            ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader listenerClassLoader = listener.getListenerClassLoader();
            CommonUtils.overrideThreadContextClassLoader(listenerClassLoader);
            try {
                this.listener.onResourceChanged(value);
            } finally {
                CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
            }
        }

        /**
         * Based only on name; e.g. a null name gives 31, otherwise 31 + name.hashCode().
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DefaultNodeCacheListener other = (DefaultNodeCacheListener) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

    }


    /**
     * 获取zk读写锁
     */
    @Override
    public InterProcessReadWriteLock createZkRWLock(String path) {
        // Returns Curator's own recipe, new on every call, so separate calls share no local state
        // and coordinate only through ZooKeeper nodes under path.
        return new InterProcessReadWriteLock(curatorFramework, path);
    }

    @Override
    public ZKInterProcessLock getInterProcessLock(String path) {
        // Wraps a new mutex per call; instances coordinate through the path in ZooKeeper.
        return new CuratorInterProcessMutex(curatorFramework,path);
    }

    @Override
    public ZKInterProcessReadWriteLock getInterProcessReadWriteLock(String path) {
        // Wraps a new read-write lock per call over the same framework.
        return new CuratorInterProcessReadWriteLock(curatorFramework,path);
    }



}
