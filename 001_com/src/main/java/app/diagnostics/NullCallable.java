/*
 * A shared, stateless Function0 that always returns null; reuse INSTANCE rather than building new
 * ones.
 */
package app.diagnostics;

import kotlin.jvm.functions.Function0;

public final class NullCallable implements Function0<Object> {
    public static final NullCallable INSTANCE = new NullCallable();

    @Override
    public final Object invoke() {
        return null;
    }
}
