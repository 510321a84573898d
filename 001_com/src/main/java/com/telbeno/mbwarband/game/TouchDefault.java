/*
 * Value describing a default touch control: a name, a key code, a position and a size, with
 * equality over all five fields.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

public final class TouchDefault {
    public final String name;
    public final int keyCode;
    public final int positionX;
    public final int positionY;
    public final int size;

    public TouchDefault(String name, int keyCode, int positionX, int positionY, int size) {
        this.name = name;
        this.keyCode = keyCode;
        this.positionX = positionX;
        this.positionY = positionY;
        this.size = size;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TouchDefault)) {
            return false;
        }
        TouchDefault touchDefault = (TouchDefault) obj;
        // If this object's name is null, equals throws NullPointerException, while a null name on
        // the other object just gives false.
        if (!this.name.equals(touchDefault.name)) {
            return false;
        }
        if (this.keyCode != touchDefault.keyCode) {
            return false;
        }
        if (this.positionX != touchDefault.positionX) {
            return false;
        }
        if (this.positionY != touchDefault.positionY) {
            return false;
        }
        return this.size == touchDefault.size;
    }

    public int hashCode() {
        // Folds name, keyCode, positionX and positionY through StringHelper with factor 31, then
        // adds size's hash. name must be non-null.
        int hash = StringHelper.hashCombineInt(this.keyCode, this.name.hashCode() * 31, 31);
        hash = StringHelper.hashCombineInt(this.positionX, hash, 31);
        hash = StringHelper.hashCombineInt(this.positionY, hash, 31);
        return Integer.hashCode(this.size) + hash;
    }

    public String toString() {
        // Prints positionX and positionY under the shorter labels x and y.
        return "TouchDefault(name=" + this.name + ", keyCode=" + this.keyCode + ", x=" + this.positionX + ", y=" + this.positionY + ", size=" + this.size + ")";
    }
}
