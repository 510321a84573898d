/*
 * Marker interface with no methods, implemented by patch code types such as PackUpdate.
 */
package com.telbeno.mbwarband.game;

public interface PatchCode {
}
