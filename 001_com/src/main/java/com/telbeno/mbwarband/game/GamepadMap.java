/*
 * A value object pairing a list of GamepadFunction entries with a GamepadSticks value, compared
 * field by field.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;

public final class GamepadMap {
    public final ArrayList<GamepadFunction> functions;
    public final GamepadSticks sticks;

    public GamepadMap(ArrayList<GamepadFunction> arrayList, GamepadSticks gamepadSticks) {
        this.functions = arrayList;
        this.sticks = gamepadSticks;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GamepadMap)) {
            return false;
        }
        GamepadMap gamepadMap = (GamepadMap) obj;
        // The lists compare element by element, in order.
        return this.functions.equals(gamepadMap.functions) && this.sticks.equals(gamepadMap.sticks);
    }

    public final int hashCode() {
        // Combines the two field hashes as functions * 31 + sticks, so maps that are equal in both
        // fields hash alike.
        return this.sticks.hashCode() + (this.functions.hashCode()
                * 31);
    }

    public final String toString() {
        return "GamepadMap(functions=" + this.functions + ", sticks=" + this.sticks + ")";
    }
}
