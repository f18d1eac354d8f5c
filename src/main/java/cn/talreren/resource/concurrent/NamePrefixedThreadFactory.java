/*
 * Makes threads named with the given prefix plus a shared atomic counter starting at 1, so the
 * prefix "worker-" gives "worker-1", then "worker-2", with no duplicates under concurrent calls.
 */
package cn.talreren.resource.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamePrefixedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadIndex = new AtomicInteger(0);

    private final String threadNamePrefix;

    public NamePrefixedThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = threadNamePrefix + threadIndex.incrementAndGet();
        // The Thread constructor copies daemon status and priority from the thread calling
        // newThread.
        return new Thread(r, name);
    }
}
