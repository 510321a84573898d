/*
 * One pool task that converts a single source texture to its target. Failures increase the shared
 * failure count. Every run, whether it converts, skips or fails, increases the done count in
 * finally, so done reaches the total once all tasks end.
 */
package com.telbeno.mbwarband.game;

import android.util.Log;

import java.io.File;

public final class TextureConversionTask implements Runnable {
    public final File sourceFile;
    public final File targetFile;
    public final int sizeCode;
    public final int flags;

    public TextureConversionTask(File sourceFile, File targetFile, int sizeCode, int flags) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.sizeCode = sizeCode;
        this.flags = flags;
    }

    @Override
    public final void run() {
        try {
            // Cancellation is checked only once, before converting. A conversion that has already
            // started is not stopped by this task.
            boolean cancelled = TextureConversion.cancelRequested.get();
            if (!cancelled) {
                TextureConversion.convertTexture(sourceFile, targetFile, sizeCode, flags);
            }
        } catch (Exception e) {
            TextureConversion.failedCount.incrementAndGet();
            Log.w("TextureCache", "conversion failed: " + e.getMessage());
        } finally {
            TextureConversion.convertedCount.incrementAndGet();
        }
    }
}
