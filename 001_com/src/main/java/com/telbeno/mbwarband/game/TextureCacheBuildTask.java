/*
 * Background job that builds a texture cache. It asks a supplier for source and target file pairs,
 * converts them on a small thread pool, posts progress while waiting, and calls a completion
 * callback unless the build was cancelled. Progress, failure and cancellation values are shared
 * static fields of TextureConversion, and the conversion tasks update them. On every exit the
 * finally block bumps the texture version, clears cached storage state when the launcher flag is
 * off, shows the ready notification, logs the result and clears the converting flag.
 */
package com.telbeno.mbwarband.game;

import android.os.Process;
import android.util.Log;

import app.diagnostics.NamedThreadFactory;
import kotlin.Pair;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class TextureCacheBuildTask implements Runnable {
    public final ModTask buildFiles;
    public final int maxSize;
    public final int flags;
    public final TextureCacheHelper listener;
    public final TaskFunction buildComplete;

    public TextureCacheBuildTask(ModTask buildFiles, int maxSize, int flags, TextureCacheHelper listener, TaskFunction buildComplete) {
        this.buildFiles = buildFiles;
        this.maxSize = maxSize;
        this.flags = flags;
        this.listener = listener;
        this.buildComplete = buildComplete;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        long nanoTime = System.nanoTime();
        List<Pair> files = Collections.emptyList();
        boolean cancelled;
        try {
            try {
                listener.showProgressNotification(0, 0);
                files = (List<Pair>) buildFiles.invoke();
                // The total is set before any task is queued, so progress reports already have
                // their denominator.
                TextureConversion.totalCount = files.size();
                // The pool size is the processor count minus one, clamped to between 1 and 4. For
                // example, 8 cores give 4 threads, 3 cores give 2, and 1 core gives 1.
                ExecutorService pool = Executors.newFixedThreadPool(RangesKt.coerceIn(Runtime.getRuntime().availableProcessors() - 1, 1, 4), new NamedThreadFactory(3));
                for (Pair pair : files) {
                    pool.execute(new TextureConversionTask((File) pair.getFirst(), (File) pair.getSecond(), maxSize, flags));
                }
                // shutdown stops new submissions but lets queued tasks finish. The loop then wakes
                // every 500 ms to report converted out of total until every task has ended.
                pool.shutdown();
                while (!pool.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
                    listener.showProgressNotification(TextureConversion.convertedCount.get(), TextureConversion.totalCount);
                }
                // Cancellation is read only after all tasks have ended. Tasks that saw the flag
                // skipped their conversion but still counted as done.
                cancelled = TextureConversion.cancelRequested.get();
            } catch (Exception e) {
                Log.w("TextureCache", "build failed: " + e.getMessage());
                return;
            }
            if (!cancelled) {
                try {
                    // Any exception from the completion callback is swallowed, so it does not
                    // escape run.
                    buildComplete.invoke(files);
                } catch (Throwable unused2) {
                }
            }
        } finally {
            synchronized (GameStorage.textureLock) {
                GameStorage.textureVersion++;
            }
            synchronized (GameStorage.storageLock) {
                // Cached state is cleared only when the launcher flag is off.
                if (!GameStorage.launcherFlag) {
                    GameStorage.cachedState = null;
                }
            }
            try {
                listener.showReadyNotification(TextureConversion.failedCount.get(), TextureConversion.cancelRequested.get());
            } catch (Throwable unused3) {
            }
            Log.i("TextureCache", "build " + (TextureConversion.cancelRequested.get() ? "cancelled" : "finished") + ": files=" + files.size() + " failed=" + TextureConversion.failedCount.get() + " ms=" + (System.nanoTime() - nanoTime) / 1000000);
            // Cleared last, after the counters have been read for the notification and the log.
            TextureConversion.converting.set(false);
        }
    }
}
