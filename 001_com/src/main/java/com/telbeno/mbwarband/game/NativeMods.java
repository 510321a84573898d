/*
 * Singleton declaring the native entry points of the mod host. Each method is a JNI call with no
 * Java body, so its behaviour and its handling of null arguments are set in native code. The calls
 * cover AI orders, startup configuration and hooks, keyboard input, pointer and motion input,
 * messaging between Java mods and native code, and touch controls for the map, camera, chat and
 * presentations. No method here loads a library, so the library defining them must be loaded
 * before the first call or the JVM throws UnsatisfiedLinkError.
 */
package com.telbeno.mbwarband.game;

// JNI surface of the native mod host.
public final class NativeMods {
    /**
     * Created eagerly. Callers such as NativeCallTask reach the native methods through this shared
     * instance.
     */
    public static final NativeMods instance = new NativeMods();

    public final native byte[] aiNextEvent(int request);
    public final native byte[] aiOrderGroups();
    public final native void aiRunOrder(String order);
    public final native void aiShowLine(int index, byte[] text, boolean visible);
    public final native boolean configure(String installDir, String modsDir, String filesDir, String buildId, boolean debug, byte[] plan);
    public final native String failedMod();
    public final native boolean initializeHookBackends(boolean debug);
    public final native boolean keyboardPassword();
    public final native int keyboardRequest();
    public final native void keyboardSubmit(int mode, int[] codePoints, int kind);
    public final native int[] keyboardText();
    public final native String lastError();
    public final native boolean onGameLibrariesLoaded();
    public final native int pointerCaptureState();
    public final native boolean prepare();
    public final native int readMotion(float[] out, float[] gyroOut);
    public final native boolean registerJavaMessageSink(JavaModRuntime runtime);
    public final native boolean registerModDevice(ModDevice dev);
    public final native boolean routeGameFolder(String[] roots);
    public final native boolean sendToNative(String modId, byte[] message);
    public final native void touchAction(String action, float x, float y);
    public final native void touchAssist(int value);
    public final native void touchCharacterView(boolean enabled);
    /**
     * Chat text is passed as an int[] of code points together with a team flag, not as a String.
     */
    public final native void touchChat(int[] codePoints, boolean team);
    public final native int touchConditions();
    public final native void touchFastTravelSpeed(int speed);
    public final native void touchMapCamera(float beginX, float beginY, float scale, float offsetX, float offsetY);
    public final native void touchMapFollow(boolean follow);
    public final native void touchMapGesture(boolean begin, float beginX, float beginY, float x, float y);
    public final native void touchMapHome();
    public final native void touchMapInfo(float x, float y);
    public final native void touchMapLook(boolean active);
    public final native void touchMapSpeed(int speed);
    public final native int touchMode();
    public final native void touchMotion(String motion, float x, float y, boolean down);
    public final native void touchOrdersTap(float x, float y);
    public final native int touchPresentations();
    public final native int touchScene();
    public final native void touchWatchPresentations(int[] ids);
}
