package com.telbeno.mbwarband.game;

import android.util.Log;

import java.io.File;

public final class TextureConversionTask implements Runnable {
    public final File sourceFile;
    public final File targetFile;
    public final int limit;
    public final int quality;

    public TextureConversionTask(File sourceFile, File targetFile, int limit, int quality) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.limit = limit;
        this.quality = quality;
    }

    @Override
    public final void run() {
        try {
            boolean cancelled = TextureConversion.cancelRequested.get();
            if (!cancelled) {
                TextureConversion.convertTexture(sourceFile, targetFile, limit, quality);
            }
        } catch (Exception e) {
            TextureConversion.failedCount.incrementAndGet();
            Log.w("TextureCache", "conversion failed: " + e.getMessage());
        } finally {
            TextureConversion.convertedCount.incrementAndGet();
        }
    }
}
