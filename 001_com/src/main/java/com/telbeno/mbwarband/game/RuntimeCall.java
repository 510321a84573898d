/*
 * Function0 that forwards one activity lifecycle callback, chosen by selector, to a loaded mod
 * component's instance and returns Unit. Selector 0 resumes, 1 attaches, 2 detaches, and any other
 * value pauses.
 */
package com.telbeno.mbwarband.game;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RuntimeCall implements Function0<Object> {
    public final int selector;
    public final JavaModRuntime.LoadedComponent component;
    public final Activity activity;

    public RuntimeCall(JavaModRuntime.LoadedComponent loadedComponent, Activity activity, int selector) {
        this.selector = selector;
        this.component = loadedComponent;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0:
                // getInstance() is called on each invocation, so the instance current at that
                // moment receives the event.
                component.getInstance().onActivityResumed(activity);
                break;
            case 1:
                component.getInstance().onActivityAttached(activity);
                break;
            case 2:
                component.getInstance().onActivityDetached(activity);
                break;
            default:
                component.getInstance().onActivityPaused(activity);
        }
        // Unit is returned because Kotlin Function0 callers expect a value.
        return Unit.INSTANCE;
    }
}
