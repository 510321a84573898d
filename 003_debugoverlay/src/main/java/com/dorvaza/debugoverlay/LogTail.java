package com.dorvaza.debugoverlay;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

/**
 * Reads this process's {@code logcat} output on a daemon thread and passes
 * each line whose tag is in the set (every line when the set is empty) to
 * the sink.
 */
final class LogTail extends Thread {
    private static final String TAG = "DebugOverlay";

    private static final String RECENT_LINES = "100";

    interface Sink {
        void accept(String line);
    }

    private final Set<String> tags;
    private final Sink sink;

    private volatile boolean closed;
    private volatile Process logcat;

    LogTail(Set<String> tags, Sink sink) {
        super("DebugOverlayLog");
        setDaemon(true);
        this.tags = tags;
        this.sink = sink;
    }

    /** Stops reading; the spawned process dies with it rather than lingering. */
    void close() {
        closed = true;
        Process process = logcat;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public void run() {
        try {
            logcat = new ProcessBuilder("logcat", "", "tag",
                    "--pid=" + android.os.Process.myPid(), "", RECENT_LINES)
                    .redirectErrorStream(true).start();
            if (closed) {
                // Closed between the start of the thread and the process
                // existing, which would otherwise never be killed.
                logcat.destroy();
            }

            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while (!closed && (line = reader.readLine()) != null) {
                    if (tags.isEmpty() || tags.contains(tag(line))) {
                        sink.accept(line);
                    }
                }
            }
        } catch (IOException e) {
            if (!closed) {
                Log.w(TAG, "log reader stopped", e);
            }
        } finally {
            if (logcat != null) {
                logcat.destroy();
            }
        }
    }

    /**
     * The text between a slash at index 1 and the next colon, trimmed; empty
     * when the line does not have that shape.
     */
    private static String tag(String line) {
        int priority = line.indexOf('/');
        int colon = line.indexOf(':', priority + 1);
        return priority == 1 && colon > priority ? line.substring(priority + 1, colon).trim() : "";
    }
}
