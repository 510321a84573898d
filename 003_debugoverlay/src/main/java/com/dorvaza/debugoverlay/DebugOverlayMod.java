/*
 * Shows a draggable debug panel over the game activity and feeds it from two sources: binary
 * messages from the native side, decoded in onNativeMessage, and figures this class polls itself
 * every three seconds from /proc, /sys and system services. The panel window is added once the
 * activity's decor view has a window token. When the activity detaches, polling and log reading
 * stop, native features that were switched on are switched off, and both windows are removed. The
 * panel listener turns user toggles into start and stop requests for the log reader and the native
 * side, each gated on the panel being expanded. Drop positions are kept in x and y and clamped to
 * the decor view by place.
 */
package com.dorvaza.debugoverlay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.telbeno.mbwarband.modapi.JavaMod;
import com.telbeno.mbwarband.modapi.JavaModContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The overlay window. It is added as a sub-panel of the game activity's
 * window, using that window's token, so it disappears with the game.
 * Everything below runs on the UI thread, where the WindowManager and all of
 * the views live.
 *
 * <p>While the hit picker is enabled a second, full-screen, non-touchable
 * window shows a marker at the point reported by the native side.
 */
public final class DebugOverlayMod implements JavaMod {
    private static final String TAG = "DebugOverlay";

    /** Ping value meaning no measurement is available. */
    private static final int NO_PING = 0xFFFF;

    /** How often memory and thermal state are sampled. */
    private static final long MEMORY_INTERVAL_MS = 3000;

    /** Native-to-Java message tags. */
    private static final byte MESSAGE_STATS = 1;
    private static final byte MESSAGE_PICK = 3;
    private static final byte MESSAGE_COPY = 4;
    private static final byte MESSAGE_GPU = 5;

    /** Java-to-native message tags. */
    private static final byte REQUEST_PICK = 2;
    /**
     * Request tags are numbered apart from message tags, so REQUEST_GPU sharing the value of
     * MESSAGE_COPY causes no clash.
     */
    private static final byte REQUEST_GPU = 4;
    private static final byte REQUEST_COPY = 3;

    /** GPU pass names, in the order their results arrive. */
    private static final String[] GPU_SECTIONS = {"", "", "", "", ""};

    private JavaModContext host;
    private Handler handler;
    private WindowManager windowManager;
    /**
     * Non-null only while the overlay is installed; onNativeMessage, the sampler and the panel
     * listener use it as the installed flag.
     */
    private OverlayView view;
    /**
     * Present only while picking is switched on; it is removed by updatePicker or
     * onActivityDetached.
     */
    private PickMarkerView marker;
    private Activity activity;

    /** Where the panel was dropped; negative values mean the default corner. */
    private int x = -1;
    private int y = -1;
    /**
     * True from the first onDrag until onDrop, and the layout listener leaves the panel alone
     * while it is set; dragX and dragY hold the position at drag start, so each delta is applied
     * to that origin rather than accumulated.
     */
    private boolean dragging;
    private int dragX;
    private int dragY;

    /** Whether the native side was last told to run each feature. */
    private boolean picking;
    private boolean timing;

    /** The state the user last asked for. */
    private boolean pickerOn;
    private boolean gpuOn;

    /**
     * Non-null while a reader thread exists; updateLog starts at most one and stopLog closes it.
     */
    private LogTail logTail;

    @Override
    public void onLoad(JavaModContext host) {
        this.host = host;
        // Bound to the main looper, so work posted from other threads (log lines, clipboard
        // copies) and the sampler run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onActivityAttached(Activity activity) {
        // Install once the decor view has been set up and has a window token.
        View decor = activity.getWindow().getDecorView();
        decor.post(() -> install(activity));
    }

    @Override
    public void onActivityDetached(Activity activity) {
        // Polling and the log reader stop first; native features are switched off only if they
        // were on, so no request is sent for a feature that was never enabled.
        handler.removeCallbacks(sampleMemory);
        stopLog();
        if (picking) {
            host.sendToNative(new byte[]{REQUEST_PICK, 0});
        }
        picking = false;
        if (timing) {
            host.sendToNative(new byte[]{REQUEST_GPU, 0});
        }
        timing = false;
        dragging = false;
        if (windowManager != null) {
            // Both windows are removed; a missing one is skipped and a removal failure is ignored,
            // so the fields below are still cleared.
            for (View v : new View[]{view, marker}) {
                if (v != null) {
                    try {
                        windowManager.removeView(v);
                    } catch (RuntimeException ignored) {
                        // Already detached from the window manager.
                    }
                }
            }
        }
        // With view null, onNativeMessage and the sampler do nothing until the next install.
        view = null;
        marker = null;
        windowManager = null;
        this.activity = null;
    }

    @Override
    public void onNativeMessage(byte[] message) {
        // Messages arriving before install or after detach are dropped; byte 0 is the tag.
        if (view == null || message.length == 0) {
            return;
        }
        // Multi-byte fields are little-endian and read by absolute index, so the buffer position
        // never matters.
        ByteBuffer buf = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        switch (message[0]) {
            case MESSAGE_STATS:
                // Stats layout: ping as unsigned 16 bits at 2, fps at 4, frame min, average and
                // max as unsigned 32 bits at 8, 12 and 16, then an optional nul-terminated host
                // string from 20; shorter messages are ignored.
                if (message.length < 20) {
                    return;
                }
                // Masking maps the signed short to 0..65535; bytes FF FF become 65535, equal to
                // NO_PING, and are passed on as -1.
                int ping = buf.getShort(2) & 0xFFFF;
                view.setPing(ping == NO_PING ? -1 : ping);
                int fps = buf.getInt(4);
                // The long mask keeps values at or above 2^31 positive, for example a raw -1
                // becomes 4294967295.
                long frameMin = buf.getInt(8) & 0xFFFFFFFFL;
                long frameAvg = buf.getInt(12) & 0xFFFFFFFFL;
                long frameMax = buf.getInt(16) & 0xFFFFFFFFL;
                String host = message.length > 20 ? cString(message, 20) : "";
                Activity current = activity;
                // The refresh rate comes from the current activity's display, or 0 when no
                // activity is attached.
                float refresh = current != null
                        ? current.getWindowManager().getDefaultDisplay().getRefreshRate() : 0f;
                view.setFrame(fps, frameMin, frameAvg, frameMax, refresh, host);
                return;
            case MESSAGE_GPU:
                // GPU layout: mode at 1, frame count at 2, then one 32-bit value per section from
                // 4; with five sections at least 24 bytes are needed.
                if (message.length < 4 + GPU_SECTIONS.length * 4) {
                    return;
                }
                view.setGpu(gpuLine(buf, message[1]));
                return;
            case MESSAGE_COPY:
                // The copy payload is a nul-terminated string from byte 1; the panel text is
                // captured now, and both are written to the clipboard in a posted task.
                if (message.length > 1) {
                    String panel = view.panelText();
                    String config = cString(message, 1);
                    handler.post(() -> copy(panel + "\n" + config));
                }
                return;
            case MESSAGE_PICK:
                // Pick layout: two floats at 4 and 8 give the marker point, newline-separated text
                // follows from 12; a message of 12 bytes or fewer carries no text and is ignored.
                if (message.length <= 12) {
                    return;
                }
                view.setPick(cString(message, 12).split("\n"));
                // Without a marker window only the text is updated.
                PickMarkerView m = marker;
                if (m != null) {
                    m.setPoint(buf.getFloat(4), buf.getFloat(8));
                }
                return;
            default:
                return;
        }
    }

    private void install(Activity activity) {
        // Skips a second install and a finishing activity; a null token means the decor view is
        // not yet attached to a window, and nothing is installed.
        if (view != null || activity.isFinishing()) {
            return;
        }
        IBinder token = activity.getWindow().getDecorView().getWindowToken();
        if (token == null) {
            return;
        }

        boolean logEnabled = host.getSettingBoolean("show-log", true);
        // The panel listener is handed over here, so toggles, copy requests and drags from the
        // panel reach this class.
        view = new OverlayView(activity, logEnabled, panel);

        // Tell the panel how much height the activity has, once it is known.
        View decor = activity.getWindow().getDecorView();
        if (decor.getHeight() > 0) {
            view.setAvailableHeight(decor.getHeight());
        }

        // WRAP_CONTENT sizes the window to the panel; NOT_FOCUSABLE keeps key input with the game,
        // and NOT_TOUCH_MODAL lets touches outside the panel reach the game window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Using the activity window's token makes this window a sub-panel of it.
        lp.token = token;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Copied so the panel follows the same display-cutout rule as the game window.
            lp.layoutInDisplayCutoutMode =
                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Ignore system-bar insets entirely.
            lp.setFitInsetsTypes(0);
        }

        // Set before place, which reads the decor view and display density from it.
        this.activity = activity;
        // The panel is not laid out yet, so its size is 0 and clamping uses the full decor size;
        // the layout listener re-places it once the real size is known.
        place(lp);
        try {
            windowManager = activity.getWindowManager();
            windowManager.addView(view, lp);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not add the overlay window", e);
            // Install state is reset, so view stays null and neither the listener nor the sampler
            // starts.
            view = null;
            windowManager = null;
            this.activity = null;
            return;
        }
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Re-place only when the size changed, and push the params down
            // only when the placement actually moved.
            if (dragging || windowManager == null) {
                return;
            }
            if ((r - l == or - ol) && (b - t == ob - ot)) {
                return;
            }
            WindowManager.LayoutParams old =
                    (WindowManager.LayoutParams) view.getLayoutParams();
            int px = old.x;
            int py = old.y;
            // place recomputes from x and y, so a panel that grew past an edge is pushed back
            // inside.
            place(old);
            if (old.x != px || old.y != py) {
                update(old);
            }
        });
        // Starts the sampling loop, which reschedules itself until view becomes null.
        handler.post(sampleMemory);
        Log.i(TAG, "overlay shown");
    }

    private void copy(String text) {
        // Runs on the UI thread; without a clipboard service nothing is copied or reported, and
        // the status is shown only if the panel still exists.
        ClipboardManager clipboard = (ClipboardManager)
                host.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Debug Overlay", text));
        if (view != null) {
            view.setCopyStatus("copied");
        }
    }

    /**
     * Uses the dropped position, or 40 dp from the left and 2 dp from the top when unset, then
     * clamps it inside the decor view; with density 2.5 an unset x gives 100 px, and with decor
     * width 1080 and panel width 400 a dropped x of 900 becomes 680.
     */
    private void place(WindowManager.LayoutParams lp) {
        View decor = activity.getWindow().getDecorView();
        float density = activity.getResources().getDisplayMetrics().density;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        int px = x < 0 ? Math.round(40 * density) : x;
        int py = y < 0 ? Math.round(2 * density) : y;
        lp.x = clamp(px, decor.getWidth() - view.getWidth());
        lp.y = clamp(py, decor.getHeight() - view.getHeight());
    }

    /**
     * If the panel is larger than the decor, maxInside is negative and the result is 0, keeping
     * the top or left edge on screen.
     */
    private static int clamp(int value, int maxInside) {
        return Math.max(0, Math.min(value, maxInside));
    }

    private void update(WindowManager.LayoutParams lp) {
        try {
            windowManager.updateViewLayout(view, lp);
        } catch (RuntimeException ignored) {
            // The view was removed while the update was in flight.
        }
    }

    // ------------------------------------------------------------------
    // Log reader control
    // ------------------------------------------------------------------

    private void updateLog() {
        // The reader runs only while the panel is installed, expanded and has the log switched on;
        // in any other state a running reader is closed.
        boolean should = view != null && view.isExpanded() && view.isLogOn();
        if (!should) {
            stopLog();
            return;
        }
        // A reader is already running, so it is kept instead of restarting logcat.
        if (logTail != null) {
            return;
        }
        // Cleared before a new reader starts, so lines from an earlier run are not mixed in.
        view.clearLog();
        // A comma-separated tag filter; an empty set lets every line through.
        Set<String> tags = tags(host.getSettingString("log-tags", ""));
        // The sink is called on the reader thread; each line is posted to the UI thread and
        // dropped if the panel is gone by then.
        logTail = new LogTail(tags, line -> handler.post(() -> {
            if (view != null) {
                view.addLog(line);
            }
        }));
        logTail.start();
    }

    private void stopLog() {
        if (logTail == null) {
            return;
        }
        logTail.close();
        logTail = null;
    }

    // ------------------------------------------------------------------
    // Native-backed features
    // ------------------------------------------------------------------

    /** Renders one GPU result message. */
    private static String gpuLine(ByteBuffer buf, byte mode) {
        // Mode 0 means GPU timing is unavailable; mode 2 adds an elapsed note, and any other
        // nonzero mode just lists the passes.
        if (mode == 0) {
            return "GPU timers: not supported here";
        }
        // The frame count is unsigned 16 bits at byte 2; zero frames gives a fixed message instead
        // of pass times.
        int frames = buf.getShort(2) & 0xFFFF;
        if (frames == 0) {
            return "GPU: no frames measured";
        }
        StringBuilder line = new StringBuilder("GPU ms");
        for (int i = 0; i < GPU_SECTIONS.length; i++) {
            // 0xFFFFFFFF marks a pass without a measurement; it is left out.
            long micros = buf.getInt(4 + i * 4) & 0xFFFFFFFFL;
            if (micros == 0xFFFFFFFFL) {
                continue;
            }
            line.append(String.format(Locale.US, "", GPU_SECTIONS[i], micros / 1000f));
        }
        // Length unchanged since the prefix means every pass was skipped.
        if (line.length() == "GPU ms".length()) {
            line.append("  no timed passes");
        }
        if (mode == 2) {
            line.append("  (elapsed)");
        }
        return line.toString();
    }

    private void updateGpu() {
        boolean want = view != null && view.isExpanded() && gpuOn;
        // Only a change in the wanted state sends a request, so the repeated calls from the panel
        // listener send nothing extra.
        if (want == timing) {
            return;
        }
        timing = want;
        host.sendToNative(new byte[]{REQUEST_GPU, want ? (byte) 1 : (byte) 0});
    }

    private void updatePicker() {
        // Picking is wanted only while the panel exists, is expanded and the picker is switched
        // on.
        boolean want = view != null && view.isExpanded() && pickerOn;
        if (want == picking) {
            return;
        }
        picking = want;
        host.sendToNative(new byte[]{REQUEST_PICK, want ? (byte) 1 : (byte) 0});
        // The marker is added when picking starts and removed when it stops, so it is present only
        // while the native side is asked for picks.
        if (want && marker == null && activity != null) {
            addMarker(activity, activity.getWindow().getDecorView().getWindowToken());
        } else if (!want && marker != null) {
            try {
                windowManager.removeView(marker);
            } catch (RuntimeException ignored) {
                // Already gone.
            }
            marker = null;
        }
    }

    /**
     * On failure marker stays null, and updatePicker adds it again only after picking is switched
     * off and back on.
     */
    private void addMarker(Activity activity, IBinder token) {
        // Not touchable, so touches pass through to the windows below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.token = token;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
        }
        marker = new PickMarkerView(activity, activity.getWindow().getDecorView());
        try {
            windowManager.addView(marker, lp);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not add the picker marker", e);
            marker = null;
        }
    }

    // ------------------------------------------------------------------
    // Polled data
    // ------------------------------------------------------------------

    private final Runnable sampleMemory = new Runnable() {
        @Override
        public void run() {
            // A null view ends the loop: the task returns without rescheduling, and
            // onActivityDetached also removes any pending run.
            if (view == null) {
                return;
            }
            // Resident size is shown every time; the rest only while expanded.
            view.setRss(residentMegabytes());
            if (view.isExpanded()) {
                view.setMemory(memoryLines());
                sampleThermal();
            }
            // Rescheduled after the work, so samples are spaced by the work time plus three
            // seconds.
            handler.postDelayed(this, MEMORY_INTERVAL_MS);
        }
    };

    /** Resident set size in MB, from {@code /proc/self/statm}; 0 on failure. */
    private static long residentMegabytes() {
        // The second statm field is resident pages; pages times page size shifted right by 20
        // gives MB, for example 51200 pages of 4096 bytes give 200.
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/self/statm"))) {
            String line = in.readLine();
            String[] fields = line != null ? line.trim().split("") : new String[0];
            if (fields.length >= 2) {
                long pages = parseLong(fields[1]);
                long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
                return pages * pageSize >> 20;
            }
        } catch (IOException ignored) {
            // Not readable: no data this time.
        }
        return 0;
    }

    /** Process memory figures from {@code /proc}, plus the device's own view. */
    private String[] memoryLines() {
        // Each figure stays 0 if its line is missing or the file cannot be read; status values are
        // in kB and are divided by 1024 for MB.
        long rssKb = 0;
        long vmSizeKb = 0;
        long vmSwapKb = 0;
        long threads = 0;
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("")) {
                    rssKb = statusValue(line);
                } else if (line.startsWith("VmSize:")) {
                    vmSizeKb = statusValue(line);
                } else if (line.startsWith("VmSwap:")) {
                    vmSwapKb = statusValue(line);
                } else if (line.startsWith("Threads:")) {
                    threads = statusValue(line);
                }
            }
        } catch (IOException ignored) {
            // Leave whatever was gathered.
        }

        // If the activity service is missing, mem keeps its zero defaults.
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) host.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(mem);
        }

        Runtime rt = Runtime.getRuntime();
        return new String[]{
                String.format(Locale.US, "RSS %d M  address space %d M  swap %d M",
                        rssKb / 1024, vmSizeKb / 1024, vmSwapKb / 1024),
                String.format(Locale.US, "native heap %d M  java %d M  threads %d",
                        Debug.getNativeHeapAllocatedSize() >> 20,
                        (rt.totalMemory() - rt.freeMemory()) >> 20,
                        threads),
                String.format(Locale.US, "device free %d / %d M%s",
                        mem.availMem >> 20, mem.totalMem >> 20,
                        mem.lowMemory ? "" : ""),
        };
    }

    /**
     * Filled once on the first thermal sample and reused; cpuZones being null marks the search as
     * not yet done.
     */
    private List<File> cpuZones;
    private List<File> gpuZones;

    /** Reads whatever temperature sources exist. Zones are classified by
     *  their type files rather than by their index. */
    private void sampleThermal() {
        if (cpuZones == null) {
            findThermalZones();
        }
        StringBuilder line = new StringBuilder();
        // append skips NaN, so a source without a reading adds no text.
        append(line, "CPU", hottest(cpuZones));
        append(line, "GPU", hottest(gpuZones));
        append(line, "battery", batteryTemperature());

        PowerManager pm = (PowerManager) host.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        int status = 0;
        // The thermal status call exists only from Android Q; earlier versions keep status 0.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            status = pm.getCurrentThermalStatus();
        }
        if (status > 0) {
            line.append("  throttling ").append(statusName(status));
        }

        // A lowered CPU clock ceiling.
        int cap = clockCapPercent();
        if (cap < 100) {
            line.append("  clock cap ").append(cap).append('%');
        }

        // 0 normal, 1 warm, 2 hot.
        int level = status >= PowerManager.THERMAL_STATUS_SEVERE || cap < 60 ? 2
                : status > 0 || cap < 100 ? 1 : 0;
        view.setThermal(line.toString().trim(), level);
    }

    private void findThermalZones() {
        cpuZones = new ArrayList<>();
        gpuZones = new ArrayList<>();
        File root = new File("/sys/class/thermal");
        // null means the directory is missing or unreadable; both lists then stay empty and are
        // not searched again.
        File[] zones = root.listFiles();
        if (zones == null) {
            return;
        }
        for (File zone : zones) {
            if (!zone.getName().startsWith("thermal_zone")) {
                continue;
            }
            String type = readLine(new File(zone, "type")).toLowerCase(Locale.US);
            File temperature = new File(zone, "temp");
            // Battery and charger zones are excluded before the other checks, and a type matching
            // both gpu and cpu counts as GPU because that test comes first.
            if (type.contains("batt") || type.contains("") || type.contains("charg")) {
                continue;
            } else if (type.contains("gpu")) {
                gpuZones.add(temperature);
            } else if (type.contains("cpu") || type.contains("")) {
                cpuZones.add(temperature);
            }
        }
    }

    /** Readings of 1000 or more are taken as millidegrees, smaller ones as
     *  degrees; anything implausibly cold or hot is ignored. */
    private static float hottest(List<File> zones) {
        float hottest = Float.NaN;
        for (File zone : zones) {
            // Unreadable files parse to 0, and raw 0 is skipped below.
            long raw = parseLong(readLine(zone));
            // For example, 45000 is read as 45.0 and 38 as 38.0.
            float degrees = Math.abs(raw) >= 1000 ? raw / 1000f : raw;
            // The negated comparison is true while hottest is NaN, so the first valid reading is
            // taken and later ones only if warmer.
            if (degrees > -40 && degrees < 150 && raw != 0 && !(degrees <= hottest)) {
                hottest = degrees;
            }
        }
        return hottest;
    }

    /** Battery temperature in degrees, or NaN when unavailable. */
    private float batteryTemperature() {
        try {
            // A null receiver returns the sticky battery broadcast without registering anything;
            // the extra is in tenths, so 315 gives 31.5.
            Intent battery = host.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int tenths = battery != null
                    ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE)
                    : Integer.MIN_VALUE;
            return tenths == Integer.MIN_VALUE ? Float.NaN : tenths / 10f;
        } catch (RuntimeException ignored) {
            return Float.NaN;
        }
    }

    /** Lowest ratio, in percent, of a CPU policy's scaling max frequency to
     *  its hardware max frequency; 100 when none is limited. */
    private static int clockCapPercent() {
        // For example, a hardware max of 2400000 and a scaling max of 1800000 give 75; the lowest
        // policy wins, and unreadable files parse as 0 and are skipped.
        File[] policies = new File("/sys/devices/system/cpu/cpufreq").listFiles();
        int cap = 100;
        if (policies == null) {
            return cap;
        }
        for (File policy : policies) {
            if (!policy.getName().startsWith("policy")) {
                continue;
            }
            long max = parseLong(readLine(new File(policy, "cpuinfo_max_freq")));
            long limit = parseLong(readLine(new File(policy, "scaling_max_freq")));
            if (max > 0 && limit > 0 && limit < max) {
                // The product is computed in long, so large frequency values cannot overflow int
                // before dividing.
                cap = Math.min(cap, (int) (limit * 100 / max));
            }
        }
        return cap;
    }

    private static void append(StringBuilder line, String source, float degrees) {
        if (Float.isNaN(degrees)) {
            return;
        }
        line.append(String.format(Locale.US, "", source, degrees));
    }

    /**
     * Every status above critical maps to emergency; the caller passes only positive statuses.
     */
    private static String statusName(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_LIGHT:
                return "light";
            case PowerManager.THERMAL_STATUS_MODERATE:
                return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE:
                return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL:
                return "critical";
            default:
                return "emergency";
        }
    }

    /**
     * Any error gives an empty string, which parseLong turns into 0.
     */
    private static String readLine(File file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line = in.readLine();
            return line != null ? line.trim() : "";
        } catch (IOException | RuntimeException ignored) {
            // Unreadable: treated as empty.
            return "";
        }
    }

    private static long statusValue(String statusLine) {
        String[] fields = statusLine.trim().split("");
        return fields.length >= 2 ? parseLong(fields[1]) : 0;
    }

    /**
     * Non-numeric input gives 0 rather than an exception.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Trims each comma-separated entry, drops blank ones and collapses duplicates, so " A, ,B,A"
     * gives {A, B}; null gives an empty set.
     */
    private static Set<String> tags(String setting) {
        Set<String> tags = new HashSet<>();
        if (setting == null) {
            return tags;
        }
        for (String tag : setting.split(",")) {
            if (!tag.trim().isEmpty()) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    /** Reads one nul-terminated UTF-8 string starting at {@code offset}. */
    private static String cString(byte[] data, int offset) {
        // Stops at the first zero byte or the array end, so an unterminated string is read to the
        // end; the bytes a, b, 0, c from offset 0 give "ab".
        int end = offset;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------
    // The panel
    // ------------------------------------------------------------------

    private final OverlayView.Listener panel = new OverlayView.Listener() {
        @Override
        public void onExpanded(boolean expanded) {
            // Expanding or collapsing re-checks all three features, since each is gated on the
            // expanded state.
            updateLog();
            updatePicker();
            updateGpu();
        }

        @Override
        public void onLog(boolean enabled) {
            // The log switch state is read back from the panel, so only a re-check is needed here.
            updateLog();
        }

        @Override
        public void onPicker(boolean enabled) {
            pickerOn = enabled;
            updatePicker();
        }

        @Override
        public void onGpu(boolean enabled) {
            gpuOn = enabled;
            updateGpu();
        }

        @Override
        public void onCopy() {
            if (view == null) {
                return;
            }
            // While picking, the copy request goes to the native side, whose answer is joined to
            // the panel text; otherwise the panel text is copied at once.
            if (picking) {
                // The native side answers with a copy message, handled in
                // onNativeMessage.
                view.setCopyStatus("copying");
                host.sendToNative(new byte[]{REQUEST_COPY});
                return;
            }
            copy(view.panelText());
        }

        @Override
        public void onDrag(float deltaX, float deltaY) {
            if (view == null || windowManager == null) {
                return;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            // The first delta of a drag records the start position; later deltas are all measured
            // from that start.
            if (!dragging) {
                dragging = true;
                dragX = lp.x;
                dragY = lp.y;
            }
            // For example, a start of 100 and a delta of 35.6 give x 136 before place clamps it.
            x = dragX + Math.round(deltaX);
            y = dragY + Math.round(deltaY);
            place(lp);
            update(lp);
        }

        @Override
        public void onDrop() {
            // Clearing the flag lets the layout listener re-place the panel again.
            dragging = false;
            if (view == null) {
                return;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            // The clamped position is stored, so a drop past an edge is kept at that edge.
            x = lp.x;
            y = lp.y;
        }
    };
}
