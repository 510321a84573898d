package app.diagnostics;

import app.functions.Job;

public final class NullCallable implements Job {
    /**
     * Shared instance; invoke always returns null.
     */
    public static final NullCallable INSTANCE = new NullCallable();

    @Override
    public final Object invoke() {
        return null;
    }
}
