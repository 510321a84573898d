/*
 * Thread factory that gives every thread the same fixed name and marks it as a daemon. Daemon
 * threads do not keep the JVM running once all non-daemon threads have ended.
 */
package com.telbeno.mbwarband.game;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final String threadName;

    public DaemonThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.threadName);
        thread.setDaemon(true);
        return thread;
    }
}
