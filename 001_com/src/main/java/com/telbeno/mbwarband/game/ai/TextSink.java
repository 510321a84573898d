package com.telbeno.mbwarband.game.ai;

/**
 * Callback through which native code hands over generated text.
 */
public interface TextSink {
    /**
     * Called from native code with a chunk of generated text.
     *
     * @param data encoded text chunk
     */
    boolean onText(byte[] data);
}
