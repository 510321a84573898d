package app.counter;

/**
 * Wrapper holding a single mutable int.
 */
public final class Counter {
    /**
     * Defaults to 0; nothing here bounds or guards it.
     */
    public int value;
}
