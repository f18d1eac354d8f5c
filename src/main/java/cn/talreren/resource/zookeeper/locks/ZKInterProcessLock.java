/*
 * Contract for a ZooKeeper-backed lock shared across processes: acquire either blocks or waits up
 * to a timeout, release frees the lock, and failures surface as LOResourceException.
 */
package cn.talreren.resource.zookeeper.locks;

import cn.talreren.resource.exception.LOResourceException;

import java.util.concurrent.TimeUnit;

public interface ZKInterProcessLock {
	public void acquire() throws LOResourceException;

	public boolean acquire(long time, TimeUnit unit) throws LOResourceException;

	public void release() throws LOResourceException;

	public boolean isAcquiredInThisProcess();
}
