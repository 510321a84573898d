package com.telbeno.mbwarband.modapi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

/**
 * Per-mod context provided to each mod by the framework.
 */
public interface JavaModContext {
    /** Interface version. */
    int API_VERSION = 1;

    /** Type used with WindowManager.LayoutParams.type for mod overlays. */
    int MOD_WINDOW_TYPE = 1002;

    /** Maximum native mod message size forwarded to Java mods. */
    int MAX_MESSAGE_BYTES = 65536;

    /** Maximum vibration duration exposed to Java mods. */
    int MAX_VIBRATION_MILLISECONDS = 1000;

    /**
     * Identifier of the mod this context belongs to. Each mod gets its own context, so the
     * no-argument getModVersion and getStorageDirectory refer to this mod.
     */
    String getModId();

    /** The application context the framework runs in. */
    Context getApplicationContext();

    /** The host game's current activity. */
    Activity getActivity();

    /** Whether a mod is active. */
    boolean isModActive(String id);

    /** The identifier of the game build. */
    String getGameBuildId();

    /** The version of a mod. */
    String getModVersion(String id);

    /** The version of the current mod. */
    String getModVersion();

    /** Returns the SHA-256 of the package. */
    String getPackageSha256();

    /** Returns this mod's storage directory. */
    File getStorageDirectory();

    /** Reads a string setting. */
    String getSettingString(String key, String fallback);

    /** Reads a boolean setting. */
    boolean getSettingBoolean(String key, boolean fallback);

    /** Reads an int setting. */
    int getSettingInt(String key, int fallback);

    /** Reads a float setting. */
    float getSettingFloat(String key, float fallback);

    /** Reads a setting; prefer {@link #getSettingString}. */
    @Deprecated
    String getSetting(String key);

    /** Saves a setting of the given mod. */
    boolean saveModSetting(String modId, String key, String value);

    /** Runs code on the UI thread. */
    void runOnUiThread(Runnable action);

    /** Sends a binary message to the native side. */
    void sendToNative(byte[] message);

    /** Adds an overlay window through WindowManager. */
    void addWindow(View view, WindowManager.LayoutParams params);

    /** Updates an overlay window through WindowManager. */
    void updateWindow(View view, WindowManager.LayoutParams params);

    /** Removes an overlay window through WindowManager. */
    void removeWindow(View view);

    /** Reads the latest motion sensor data into the given arrays. */
    int readMotion(float[] out, float[] gyroOut);

    /** Vibrates the device. */
    boolean vibrate(int milliseconds, int amplitude);
}
