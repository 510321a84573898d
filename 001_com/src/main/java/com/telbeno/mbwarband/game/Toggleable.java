/*
 * Contract for objects with an active flag that can be read, set or switched off.
 */
package com.telbeno.mbwarband.game;

public interface Toggleable {
    void deactivate();

    void setActive(boolean active);

    boolean isActive();
}
