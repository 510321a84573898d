package com.telbeno.mbwarband.game;

import android.webkit.JavascriptInterface;

import app.launch.LaunchGate;
import kotlin.jvm.functions.Function0;

// JavaScript interface that starts the game unless the gate is already claimed.
public final class GameLauncherBridge {
    public final LaunchGate gate;
    public final Function0<?> launcher;

    public GameLauncherBridge(LaunchGate loadingGate, Function0<?> launchGame) {
        this.gate = loadingGate;
        this.launcher = launchGame;
    }

    /**
     * Callable from page JavaScript in a WebView. It does nothing once the gate is claimed, and
     * the launcher's result is ignored.
     */
    @JavascriptInterface
    public final void launchGame() {
        if (gate.isClaimed()) {
            return;
        }
        launcher.invoke();
    }
}
