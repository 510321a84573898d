/*
 * Abstract texture converter: it takes source and output paths, a maximum size and a cancel flag,
 * returns a Pair, and is closeable through AutoCloseable.
 */
package com.telbeno.mbwarband.game;

import kotlin.Pair;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TextureConverter implements AutoCloseable {

    public abstract Pair convert(String source, String output, int maxSize, AtomicBoolean cancel);
}
