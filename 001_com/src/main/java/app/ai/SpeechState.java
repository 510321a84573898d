/*
 * Holds one spoken text and its timing, in volatile fields so that reads on other threads see the
 * latest writes.
 */
package app.ai;

public final class SpeechState {
    public volatile boolean active;
    public volatile long endMillis;
    public volatile boolean finished;
    public volatile long startMillis;
    public volatile String text;
}
