/*
 * An IllegalStateException subtype that carries only a message string.
 */
package com.telbeno.mbwarband.game;

public final class BatchTooLongException extends IllegalStateException {
    public BatchTooLongException(String message) {
        super(message);
    }
}
