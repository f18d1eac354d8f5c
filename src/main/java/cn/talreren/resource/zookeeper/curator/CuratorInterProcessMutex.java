/*
 * Adapts a Curator InterProcessMutex to ZKInterProcessLock, either by wrapping a given mutex or by
 * creating one on a client and path. Every exception from acquire and release is rethrown as
 * LOResourceException.
 */
package cn.talreren.resource.zookeeper.curator;

import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;

public class CuratorInterProcessMutex implements ZKInterProcessLock {

	private InterProcessMutex interProcessMutex;

	public CuratorInterProcessMutex(InterProcessMutex interProcessMutex) {
		this.interProcessMutex = interProcessMutex;
	}

	public CuratorInterProcessMutex(CuratorFramework client, String path) {
		interProcessMutex = new InterProcessMutex(client, path);
	}

	@Override
	public void acquire() throws LOResourceException {
		try {
			interProcessMutex.acquire();
		} catch (Exception e) {
			throw new LOResourceException(e);
		}
	}

	@Override
	public boolean acquire(long time, TimeUnit unit) throws LOResourceException {
		try {
			// Returns false when the wait elapses without getting the lock, and true once the lock
			// is held.
			return interProcessMutex.acquire(time, unit);
		} catch (Exception e) {
			throw new LOResourceException(e);
		}
	}

	@Override
	public void release() throws LOResourceException {
		try {
			interProcessMutex.release();
		} catch (Exception e) {
			throw new LOResourceException(e);
		}
	}

	@Override
	public boolean isAcquiredInThisProcess() {
		// This query declares no checked exception, so it is passed straight through with no
		// translation.
		return interProcessMutex.isAcquiredInThisProcess();
	}

}
