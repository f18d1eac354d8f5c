/*
 * Curator NodeCache subclass that adds nothing of its own: it caches the data of one node at the
 * given path for the given client.
 */
package cn.talreren.resource.zookeeper.curator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;

/**
 * 单个节点的缓存
 */
public class LONodeCache extends NodeCache {

    /**
     * The path goes to Curator unchanged, so it has to be the full server-side path.
     */
    public LONodeCache(CuratorFramework client, String path) {
        super(client, path);
    }
}
