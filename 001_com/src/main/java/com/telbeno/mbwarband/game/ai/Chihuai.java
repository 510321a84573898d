package com.telbeno.mbwarband.game.ai;

/**
 * Native bindings for the AI engine.
 */
public final class Chihuai {
    // ============================== LLM ==============================

    /** Open an engine.
     *  @return native engine handle
     */
    public static final native long open(
        String llmBinModelPath,
        int mmapKb,
        String mixingBinModelPath,
        String llmDecoderMode,
        int contextSize,
        int nThreads,
        int visionThreads
    );

    /** Close an engine. */
    public static final native void close(long handle);

    /** Send a control command to the engine. */
    public static final native void llmControl(
        long handle, int ctrl, int what, String cmd
    );

    /** Generate text; chunks are delivered to the sink. */
    public static final native double[] llmGenerate(
        long handle,
        int mode,
        byte[] prompt,
        int maxTokens,
        float temperature,
        float topP,
        int nCtx,
        float repeat,
        int seed,
        TextSink sink
    );

    /** Cancel the current task. */
    public static final native void cancel(long handle);

    // ============================== TTS ==============================

    /** Synthesize speech; audio is delivered to the sink. */
    public static final native double[] tts(
        long handle,
        byte[] text,
        String lang,
        float[] speaker,
        int sampleRate,
        int playbackStart,
        AudioSink sink
    );

    /** Return the native library version string. */
    public static final native String version();
}
