/*
 * Gives each executor thread a fixed name chosen by kind. Threads of kinds 0, 1, 2 and the default
 * are daemons, so they do not keep the process alive.
 */
package app.diagnostics;

import com.telbeno.mbwarband.game.TaskRunner;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable task) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(task, "beacon");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(task, "library-ping");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                Thread thread = new Thread(task, "savedata-manager");
                thread.setDaemon(true);
                return thread;
            }
            case 3:
                // This thread is not a daemon, and the task runs wrapped in a kind 3 TaskRunner
                // rather than directly.
                return new Thread(new TaskRunner(3, task), "texture-cache-worker");
            default: {
                Thread thread = new Thread(task, "mod-import");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
