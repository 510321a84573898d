package app.ai;

import java.util.function.IntUnaryOperator;

// Decrements by one without going below zero.
public final class ClampDecrement implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int n) {
        // Never goes below 0; for example 3 gives 2, and both 0 and 1 give 0.
        return Math.max(0, n - 1);
    }
}
