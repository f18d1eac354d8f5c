/*
 * Exposes a Curator InterProcessReadWriteLock through ZKInterProcessReadWriteLock. Its read and
 * write halves are each wrapped once, at construction, in a CuratorInterProcessMutex adapter. Both
 * halves come from the same inner lock on one client and basePath, so they coordinate with each
 * other there.
 */
package cn.talreren.resource.zookeeper.curator;

import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;

public class CuratorInterProcessReadWriteLock implements ZKInterProcessReadWriteLock{
	private final ZKInterProcessLock readMutex;
    private final ZKInterProcessLock writeMutex;

    private final InterProcessReadWriteLock innerLock;

    public CuratorInterProcessReadWriteLock(CuratorFramework client, String basePath)
    {
        // Passes null lock data, while the other constructor hands caller-supplied bytes to the
        // Curator lock.
        innerLock = new InterProcessReadWriteLock(client, basePath, null);
        readMutex = new CuratorInterProcessMutex(innerLock.readLock());
        writeMutex = new CuratorInterProcessMutex(innerLock.writeLock());
    }
    
    public CuratorInterProcessReadWriteLock(CuratorFramework client, String basePath, byte[] lockData)
    {
        innerLock = new InterProcessReadWriteLock(client, basePath, lockData);
        readMutex = new CuratorInterProcessMutex(innerLock.readLock());
        writeMutex = new CuratorInterProcessMutex(innerLock.writeLock());
    }
    
    @Override
    public ZKInterProcessLock readLock()
    {
        // Returns the same adapter on every call, so separate acquire and release calls act on one
        // underlying lock.
        return readMutex;
    }

    @Override
    public ZKInterProcessLock writeLock()
    {
        return writeMutex;
    }
}
