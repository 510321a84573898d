/*
 * Runnable that defers one of two calls. Its untyped fields are cast according to mode.
 */
package com.telbeno.mbwarband.game;

import kotlin.jvm.functions.Function0;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object component;
    public final Object data;

    public DeferredTask(Object owner, Object component, Object data, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.component = component;
        this.data = data;
    }

    @Override
    public void run() {
        switch (mode) {
            // In mode 0, component must be a JavaModRuntime.LoadedComponent and data a byte[], or
            // the cast throws ClassCastException.
            case 0:
                ((JavaModRuntime.LoadedComponent) component).getInstance()
                        .onNativeMessage((byte[]) data);
                break;
            // In any other mode, owner must be a SavedataBridge, component a String and data a
            // Function0. The built response is passed to the bridge's notifier.
            default:
                SavedataBridge bridge = (SavedataBridge) owner;
                bridge.notifier.invoke(
                        bridge.buildResponse((String) component, (Function0) data));
                break;
        }
    }
}
