/*
 * Three initialization states: not initialized, ready, or failed.
 */
package com.telbeno.mbwarband.game;

public enum InitState {
    NOT_INITIALIZED,
    READY,
    FAILED
}
