/*
 * Plain mutable holder of two flags and two ints, with no synchronization.
 */
package app.state;

public final class CacheState {
    public boolean loading;
    public boolean dirty;
    public int count;
    public int size;
}
