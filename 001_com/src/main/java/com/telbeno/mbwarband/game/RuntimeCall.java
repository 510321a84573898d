package com.telbeno.mbwarband.game;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

public final class RuntimeCall implements Function0<Object> {
    public final int selector;
    public final JavaModRuntime.LoadedComponent component;
    public final Activity activity;

    /**
     * selector 0 resumes, 1 attaches and 2 detaches. Any other value pauses, so an unknown
     * selector still runs the pause call.
     */
    public RuntimeCall(JavaModRuntime.LoadedComponent loadedComponent, Activity activity, int selector) {
        this.selector = selector;
        this.component = loadedComponent;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0:
                return JavaModRuntime.invokeResumeActivity(component, activity);
            case 1:
                return JavaModRuntime.invokeAttachActivity(component, activity);
            case 2:
                return JavaModRuntime.invokeDetachActivity(component, activity);
            default:
                return JavaModRuntime.invokePauseActivity(component, activity);
        }
    }
}
