package cn.talreren.resource.zookeeper.locks;

/**
 * Both locks act on one shared lock, so a holder of one constrains holders of the other.
 */
public interface ZKInterProcessReadWriteLock {
	/**
	 * Return the lock to be used for reading. NOTE: this lock object is NOT held
	 * by default when passed to the caller. It is the responsible of the caller
	 * to acquire and release this lock object when necessary.
	 *
	 * @return the lock object
	 */
	public ZKInterProcessLock readLock();

	/**
	 * Return the lock to be used for writing. NOTE: this lock object is NOT held
	 * by default when passed to the caller. It is the responsible of the caller
	 * to acquire and release this lock object when necessary.
	 *
	 * @return the lock object
	 */
	public ZKInterProcessLock writeLock();
}
