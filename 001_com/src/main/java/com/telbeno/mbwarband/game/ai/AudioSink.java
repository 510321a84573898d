package com.telbeno.mbwarband.game.ai;

/**
 * Callback through which native code hands over audio samples.
 */
public interface AudioSink {
    /**
     * Called from native code with a chunk of audio samples.
     *
     * @param audio   samples
     * @param offset  index of the first sample
     * @param len     number of samples to read
     */
    boolean onAudio(float[] audio, int offset, int len);
}
