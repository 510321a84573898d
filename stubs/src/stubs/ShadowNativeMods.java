// Stand-in for the native mod host and the engine (libmodlauncher, libMBExpMobile): a Robolectric
// shadow of com.telbeno.mbwarband.game.NativeMods that answers each start-up step, keeps the plan
// bytes (and the launch parameters read from them) and the registered ModDevice and Java message
// sink, holds the touch and keyboard state a test or run sets, records the touch, keyboard, chat
// and order calls, and hands AI events from a
// queue, waiting up to the timeout; the built-in AI mod's part queues voice_orders when its action is
// pressed. Messages a Java mod sends go to a small stand-in of that mod's native part (Color Config's
// gamma/post-processing part, started from the plan's Gamma Restore and saved PostFX Restore settings;
// Debug Overlay's statistics part, measuring the engine's frames and picking where a map or orders tap
// reaches the engine while its picker is on), which keeps what it is sent and
// answers through the registered sink in the documented layouts. reset() also gives the app the
// native-library folder a device would.
// Not part of the app.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.telbeno.mbwarband.game.NativeMods")
public class ShadowNativeMods {
    /** Start-up steps (method names) that answer false, with {@link #error} as lastError. */
    public static final Set<String> failing = new HashSet<>();
    public static String error;
    public static byte[] plan;
    /** The launch parameters at the plan's head, by key. */
    public static Map<String, String> params = Collections.emptyMap();
    /** The plan's enabled built-ins and planned external mods, by id, with their settings. */
    public static Map<String, Map<String, String>> planned = Collections.emptyMap();
    public static Object modDevice;
    public static Object messageSink;
    public static String[] gameFolderRoots;
    /** The view whose surface the engine draws on (the game view), as the host opens the game. */
    public static android.view.View surface;
    public static int scene, conditions, presentations, keyboardRequest;
    public static int[] keyboardText = new int[0];
    public static boolean keyboardPassword;
    /** Every touch, keyboard, chat, order and mod message call, as "name arg1 arg2 …". */
    public static final List<String> calls = new ArrayList<>();
    public static final List<byte[]> sentToNative = new ArrayList<>();
    public static final LinkedBlockingQueue<byte[]> aiEvents = new LinkedBlockingQueue<>();
    /** The mod onGameLibrariesLoaded names as failing. */
    public static String failedMod;
    public static ColorConfigNative colorConfig = new ColorConfigNative(planned);
    public static DebugOverlayNative debugOverlay = new DebugOverlayNative();

    public static void reset() {
        failing.clear();
        error = null;
        plan = null;
        params = Collections.emptyMap();
        planned = Collections.emptyMap();
        modDevice = messageSink = null;
        gameFolderRoots = null;
        surface = null;
        scene = conditions = presentations = keyboardRequest = 0;
        keyboardText = new int[0];
        keyboardPassword = false;
        calls.clear();
        sentToNative.clear();
        aiEvents.clear();
        failedMod = null;
        colorConfig = new ColorConfigNative(planned);
        debugOverlay = new DebugOverlayNative();
        // The folder the package manager unpacks the native libraries to on a device.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new java.io.File(app.getDataDir(), "lib").getPath();
    }

    /** Hands a message to the Java side as the native host does, through the registered sink. */
    static boolean dispatch(String modId, byte[] message) {
        try {
            return (Boolean) messageSink.getClass().getMethod("dispatchFromNative", String.class, byte[].class)
                    .invoke(messageSink, modId, message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ByteBuffer message(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** One engine frame, as the game's render loop draws it: Debug Overlay's part measures it, then reports. */
    public static void frame() {
        debugOverlay.measure(android.os.SystemClock.uptimeMillis() * 1000);
        if (messageSink != null) debugOverlay.frame();
    }

    /**
     * Color Config's native part: gamma (while Gamma Restore is on) and post-processing values (while PostFX Restore is
     * planned, from its saved settings), requested with [1], set with [2, feature, 0, 0, f32].
     */
    public static final class ColorConfigNative {
        public static final String ID = "dorvaza.colorconfig";
        public int supported;
        /** gamma, light, contrast, balanced (non-zero on). */
        public final float[] values = {2.2f, 0.8f, 1f, 0f};

        ColorConfigNative(Map<String, Map<String, String>> mods) {
            Map<String, String> postfx = mods.get("dorvaza.postfx-restore");
            supported = (mods.containsKey("builtin.gamma-restore") ? 1 : 0) | (postfx != null ? 2 : 0);
            if (postfx == null) return;
            values[1] = number(postfx.get("light"), values[1]);
            values[2] = number(postfx.get("contrast"), values[2]);
            values[3] = "true".equals(postfx.get("balanced-contrast")) ? 1f : 0f;
        }

        private static float number(String value, float fallback) {
            try {
                return value == null ? fallback : Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        void receive(byte[] message) {
            if (message.length == 1 && message[0] == 1) {
                ByteBuffer reply = message(20).put(0, (byte) 1).put(1, (byte) supported);
                for (int i = 0; i < 4; i++) reply.putFloat(4 + i * 4, values[i]);
                dispatch(ID, reply.array());
            } else if (message.length == 8 && message[0] == 2 && message[1] >= 0 && message[1] < 4) {
                values[message[1]] = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getFloat(4);
            }
        }
    }

    /** Debug Overlay's native part: statistics each frame, GPU timings and the hit picker while asked for. */
    public static final class DebugOverlayNative {
        public static final String ID = "dorvaza.debugoverlay";
        public int ping = 0xFFFF, fps, frameMin, frameAvg, frameMax, gpuFrames = 1;
        public String host = "";
        public boolean picking, timing;
        /** The picked point as a fraction of the game view. */
        public float pickX, pickY;
        public String picked = "";
        public final int[] gpuMicros = {-1, -1, -1, -1, -1};
        /** End and length (µs) of the frames of the last second. */
        private final ArrayDeque<long[]> recent = new ArrayDeque<>();
        private long lastFrame;

        /** A frame ending at {@code now} (µs): FPS and frame min/avg/max over the last second. */
        void measure(long now) {
            if (lastFrame > 0) recent.add(new long[]{now, now - lastFrame});
            lastFrame = now;
            while (!recent.isEmpty() && recent.peek()[0] <= now - 1_000_000) recent.poll();
            if (recent.isEmpty()) return;
            long sum = 0;
            frameMin = Integer.MAX_VALUE;
            frameMax = 0;
            for (long[] f : recent) {
                sum += f[1];
                frameMin = (int) Math.min(frameMin, f[1]);
                frameMax = (int) Math.max(frameMax, f[1]);
            }
            frameAvg = (int) (sum / recent.size());
            fps = frameAvg > 0 ? Math.round(1_000_000f / frameAvg) : 0;
        }

        void receive(byte[] message) {
            if (message.length == 2 && message[0] == 2) {
                picking = message[1] != 0;
            } else if (message.length == 2 && message[0] == 4) {
                timing = message[1] != 0;
            } else if (message.length == 1 && message[0] == 3 && picking) {
                byte[] text = ("pick " + pickX + " " + pickY + "\n" + picked).getBytes(StandardCharsets.UTF_8);
                dispatch(ID, message(text.length + 2).put(0, (byte) 4).put(1, text).array());
            }
        }

        /**
         * A tap reaching the engine at X Y of the game view while picking: the point as a fraction of the surface, and
         * what is hit there (this stand-in has no world: the scene and the point).
         */
        void pick(float x, float y) {
            if (!picking || surface == null || surface.getWidth() == 0 || surface.getHeight() == 0) return;
            pickX = x / surface.getWidth();
            pickY = y / surface.getHeight();
            picked = "scene " + scene + " at " + Math.round(x) + "," + Math.round(y);
        }

        /** One engine frame: STATS, then GPU and PICK while they are on. */
        public void frame() {
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            dispatch(ID, message(21 + name.length).put(0, (byte) 1).putShort(2, (short) ping).putInt(4, fps)
                    .putInt(8, frameMin).putInt(12, frameAvg).putInt(16, frameMax).put(20, name).array());
            if (timing) {
                ByteBuffer gpu = message(24).put(0, (byte) 5).put(1, (byte) 2).putShort(2, (short) gpuFrames);
                for (int i = 0; i < 5; i++) gpu.putInt(4 + i * 4, gpuMicros[i]);
                dispatch(ID, gpu.array());
            }
            if (picking) {
                byte[] text = picked.getBytes(StandardCharsets.UTF_8);
                dispatch(ID, message(13 + text.length).put(0, (byte) 3).putFloat(4, pickX).putFloat(8, pickY).put(12, text).array());
            }
        }
    }

    private static boolean step(String name) {
        return !failing.contains(name);
    }

    private static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof int[] ? new String((int[]) arg, 0, ((int[]) arg).length) : arg);
        }
        calls.add(line.toString());
    }

    @Implementation protected boolean initializeHookBackends(boolean runtime) { return step("initializeHookBackends"); }

    @Implementation
    protected boolean configure(String installDir, String modsDir, String filesDir, String buildId, boolean runtime, byte[] planBytes) throws IOException {
        plan = planBytes;
        planned = plannedMods(planBytes);
        colorConfig = new ColorConfigNative(planned);
        return step("configure");
    }

    /** Reads the plan as the native host does (app.bridge.encode's layout): the launch parameters, the enabled built-ins and the external mods. */
    static Map<String, Map<String, String>> plannedMods(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        in.readInt();
        in.readInt();
        params = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) params.put(text(in), text(in));
        Map<String, Map<String, String>> mods = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            String id = text(in);
            text(in);
            boolean enabled = in.readBoolean();
            for (int h = in.readInt(); h > 0; h--) { in.readInt(); text(in); text(in); text(in); in.readLong(); in.readInt(); }
            hooks(in);
            Map<String, String> settings = settings(in);
            if (enabled) mods.put(id, settings);
        }
        for (int n = in.readInt(); n > 0; n--) {
            String id = text(in);
            text(in); text(in); in.readInt(); text(in); text(in); in.readBoolean(); in.readBoolean();
            hooks(in);
            for (int e = in.readInt(); e > 0; e--) text(in);
            for (int i = in.readInt(); i > 0; i--) { text(in); text(in); }
            mods.put(id, settings(in));
        }
        return mods;
    }

    private static String text(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void hooks(DataInputStream in) throws IOException {
        for (int h = in.readInt(); h > 0; h--) {
            text(in); in.readInt(); in.readInt(); text(in); text(in); text(in); in.readLong(); in.readInt(); in.readBoolean();
        }
    }

    private static Map<String, String> settings(DataInputStream in) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (int s = in.readInt(); s > 0; s--) {
            String key = text(in);
            in.readInt();
            values.put(key, text(in));
        }
        return values;
    }

    @Implementation protected boolean routeGameFolder(String[] roots) { gameFolderRoots = roots; return step("routeGameFolder"); }
    @Implementation protected boolean prepare() { return step("prepare"); }

    @Implementation
    protected boolean registerModDevice(@ClassName("com.telbeno.mbwarband.game.ModDevice") Object device) {
        modDevice = device;
        return step("registerModDevice");
    }

    @Implementation
    protected boolean registerJavaMessageSink(@ClassName("com.telbeno.mbwarband.game.JavaModRuntime") Object runtime) {
        messageSink = runtime;
        return step("registerJavaMessageSink");
    }

    @Implementation protected boolean onGameLibrariesLoaded() { return step("onGameLibrariesLoaded"); }
    @Implementation protected String failedMod() { return failedMod; }
    @Implementation protected String lastError() { return error; }

    @Implementation
    protected boolean sendToNative(String modId, byte[] message) {
        sentToNative.add(message);
        record("sendToNative", modId, message.length);
        if (ColorConfigNative.ID.equals(modId)) {
            colorConfig.receive(message);
        } else if (DebugOverlayNative.ID.equals(modId)) {
            debugOverlay.receive(message);
        }
        return true;
    }

    @Implementation protected int readMotion(float[] values, float[] gyro) { return 0; }

    @Implementation protected int touchScene() { return scene; }
    @Implementation protected int touchConditions() { return conditions; }
    @Implementation protected int touchPresentations() { return presentations; }
    @Implementation protected int touchMode() { return 0; }
    @Implementation protected int pointerCaptureState() { return 0; }
    @Implementation
    protected void touchAction(String action, float a, float b) {
        record("touchAction", action, a, b);
        // The built-in AI mod's part: its voice orders action has the game listen for an order.
        if (a != 0 && action.equals("ai.voice_orders") && planned.containsKey("builtin.ai-mod")) {
            aiEvents.add("{\"type\":\"voice_orders\"}".getBytes(StandardCharsets.UTF_8));
        }
    }
    @Implementation protected void touchMotion(String motion, float dx, float dy, boolean down) { record("touchMotion", motion, dx, dy, down); }
    @Implementation protected void touchMapLook(boolean on) { record("touchMapLook", on); }
    @Implementation protected void touchMapFollow(boolean on) { record("touchMapFollow", on); }
    @Implementation protected void touchMapHome() { record("touchMapHome"); }
    @Implementation protected void touchMapInfo(float x, float y) { record("touchMapInfo", x, y); debugOverlay.pick(x, y); }
    @Implementation protected void touchMapCamera(float x, float y, float dt, float a, float b) { record("touchMapCamera", x, y, dt); }
    @Implementation protected void touchMapGesture(boolean begin, float dx, float dy, float angle, float scale) { record("touchMapGesture", begin, dx, dy, angle, scale); }
    @Implementation protected void touchOrdersTap(float x, float y) { record("touchOrdersTap", x, y); debugOverlay.pick(x, y); }
    @Implementation protected void touchChat(int[] codePoints, boolean team) { record("touchChat", codePoints, team); }
    @Implementation protected void touchAssist(int value) { record("touchAssist", value); }
    @Implementation protected void touchCharacterView(boolean on) { record("touchCharacterView", on); }
    @Implementation protected void touchFastTravelSpeed(int speed) { record("touchFastTravelSpeed", speed); }
    @Implementation protected void touchMapSpeed(int speed) { record("touchMapSpeed", speed); }
    @Implementation protected void touchWatchPresentations(int[] ids) { record("touchWatchPresentations", ids.length); }

    @Implementation protected int keyboardRequest() { return keyboardRequest; }
    @Implementation protected int[] keyboardText() { return keyboardText; }
    @Implementation protected boolean keyboardPassword() { return keyboardPassword; }
    @Implementation protected void keyboardSubmit(int mode, int[] codePoints, int kind) { record("keyboardSubmit", mode, codePoints, kind); }

    /** Waits up to the timeout for a queued AI event, as the engine does. */
    @Implementation
    protected byte[] aiNextEvent(int timeoutMs) throws InterruptedException {
        return aiEvents.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Implementation protected byte[] aiOrderGroups() { return new byte[0]; }
    @Implementation protected void aiRunOrder(String order) { record("aiRunOrder", order); }
    @Implementation protected void aiShowLine(int index, byte[] text, boolean visible) { record("aiShowLine", index, new String(text, java.nio.charset.StandardCharsets.UTF_8), visible); }
}
