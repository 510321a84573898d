// The start command's host (not part of the app): boots MainActivity under Robolectric with the
// stand-ins of stubs/, draws its first frame, then reads commands from standard input, one a line:
//   Name.method(json args)   calls the JavaScript interface Name of the current tool WebView, prints "=> " + result
//   pick PATH | cancel       answers the pending picker with file or folder PATH, as the device's picker
//                            does (see pick), or cancelled
//   allow                    allows the pending permission request, as the device's dialog does
//   wait                     runs the app's threads and the main looper, delayed work too, until idle
//   screen                   prints the foreground activity and the texts it shows (the game's: its view's box and
//                            its controls' bounds, and its controls)
//   back | key CODE          presses back, or sends a key
//   game                     opens the game screen (GameActivity) as the launch does once the game folder is in place
//   scene N [FLAGS]          sets the engine stand-in's scene and flags (default -1), then runs the game's frames
//   tap ID                   presses and releases the game's control ID
//   tap WINDOW [X Y] | tap TEXT  presses a mod's window or the controls' pad (at X Y in it, else its middle, at that point
//                            of the screen), or the activity's view showing TEXT
//   ai {json}                the engine queues an AI event for the game's AI mod
//   hear TEXT                the open speech recogniser hears TEXT
//   keyboard N               the engine asks for text in mode N (0 closes the text line)
//   crash [REASON [STATUS]]  the game's process ends as ActivityManager records it (ApplicationExitInfo.REASON_…)
//   join MODULE [VERSION [ADDRESS [host]]]  the engine joins a multiplayer session: the game restarts into it
// The game runs in a ":game" process with a pid of its own; the device's text-to-speech prints "speech: " + text.
// Every script the app evaluates on the page is printed as "page: " + script. Activities the app
// starts are started in turn and named; one started for a result is a picker; finished ones are destroyed,
// and the game's process ends once killed. Options:
// --pref [FILE:]NAME=VALUE puts a string preference into the preferences file FILE ("game_manager"
// when left out) before the start (e.g. --pref library:libraryUrl=http://127.0.0.1:8081/library.json
// for ModelFileServer). --storage DIR makes DIR the device's shared storage (else a folder of the run).
// The package is signed as on a device (ShadowSessionNative.signPackage).
package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import app.ai.AiModController;

import com.telbeno.mbwarband.MainActivity;
import com.telbeno.mbwarband.game.GameActivity;
import com.telbeno.mbwarband.game.InitState;
import com.telbeno.mbwarband.game.ModDevice;
import com.telbeno.mbwarband.game.ModRuntimeLauncher;
import com.telbeno.mbwarband.game.TouchControls;
import com.telbeno.mbwarband.game.TouchControlView;

import dalvik.system.CloseGuard;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionNative.class, StartSession.PrintingWebView.class, ShadowNativeMods.class, ShadowNativeCompatibility.class,
    ShadowByteHook.class, ShadowDexClassLoader.class, ShadowDeviceTextToSpeech.class, ShadowTextureCacheNative.class,
    ShadowDetachedFileDescriptor.class, ShadowDetachedFileDescriptor.Fstat.class}, instrumentedPackages = {"com.telbeno.mbwarband.game", "com.bytedance.android.bytehook"})
public class StartSession {
    public static void main(String[] args) {
        StringBuilder prefs = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pref") && i + 1 < args.length) prefs.append(args[++i]).append('\n');
            else if (args[i].equals("--storage") && i + 1 < args.length) System.setProperty("start.storage", new File(args[++i]).getAbsolutePath());
        }
        System.setProperty("start.prefs", prefs.toString());
        Result result = JUnitCore.runClasses(StartSession.class);
        result.getFailures().forEach(f -> System.out.println("host failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The WebView as Robolectric has it, printing each script the app evaluates on the page. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page: " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The authority of the device's external storage documents, whose ids are "primary:<path>". */
    private static final String STORAGE = "com.android.externalstorage.documents";
    private static final int TOOL_PID = 2000;

    private Activity current;
    private ShadowActivity.IntentForResult pending;
    private Activity pendingFrom;
    /** The threads there are before the app starts: the rest are the app's. */
    private final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private ActivityController<MainActivity> mainController;
    /** The activities started after the tool's, not yet destroyed or gone with the game's process. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** The running game's process, 0 when none; each new one takes the next pid. */
    private int gamePid, lastPid = TOOL_PID;
    private SpeechRecognizer listening;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As a device's app process starts (ActivityThread.main): leaks are logged without their stacks.
        CloseGuard.setEnabled(false);
        ShadowNativeMods.reset();
        device();
        ShadowSessionNative.signPackage(app);
        if (System.getProperty("start.storage") != null) ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("start.storage")));
        PickedDocuments.dir = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(PickedDocuments.class, STORAGE);
        for (String pref : System.getProperty("start.prefs", "").split("\n")) {
            int eq = pref.indexOf('=');
            int colon = pref.lastIndexOf(':', eq);
            String file = colon < 0 ? "game_manager" : pref.substring(0, colon);
            if (eq > 0) app.getSharedPreferences(file, 0).edit().putString(pref.substring(colon + 1, eq), pref.substring(eq + 1)).commit();
        }
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        current = main;
        System.out.println("activity: " + main.getClass().getName());
        // the first frame: the app builds its tool after it
        main.root.getViewTreeObserver().dispatchOnDraw();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Pattern call = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                Matcher m = call.matcher(line);
                if (m.matches()) callBridge(m.group(1), m.group(2), new JSONArray("[" + m.group(3) + "]"));
                else if (line.startsWith("pick ")) pick(new File(line.substring(5).trim()).getAbsoluteFile());
                else if (line.equals("cancel")) answer(Activity.RESULT_CANCELED, null);
                else if (line.equals("allow")) allow();
                else if (line.equals("wait")) settle();
                else if (line.equals("screen")) screen();
                else if (line.equals("back")) key(KeyEvent.KEYCODE_BACK);
                else if (line.startsWith("key ")) key(Integer.parseInt(line.substring(4).trim()));
                else if (line.equals("game")) game();
                else if (line.startsWith("scene ")) scene(line.substring(6).trim().split("\\s+"));
                else if (line.startsWith("tap ")) tap(line.substring(4).trim());
                else if (line.startsWith("ai ")) ShadowNativeMods.aiEvents.add(line.substring(3).trim().getBytes(StandardCharsets.UTF_8));
                else if (line.startsWith("hear ")) hear(line.substring(5).trim());
                else if (line.startsWith("keyboard ")) { ShadowNativeMods.keyboardRequest = Integer.parseInt(line.substring(9).trim()); frames(); }
                else if (line.equals("crash") || line.startsWith("crash ")) crash(line.substring(5).trim().split("\\s+"));
                else if (line.startsWith("join ")) join(line.substring(5).trim().split("\\s+"));
                else System.out.println("unknown command");
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            idleMain();
            started();
            deviceTurn();
        }
    }

    private void callBridge(String name, String method, JSONArray args) throws Exception {
        WebView view = current instanceof MainActivity ? ((MainActivity) current).webView : null;
        Object bridge = view == null ? null : ((ShadowWebView) Shadows.shadowOf(view)).getJavascriptInterface(name);
        if (bridge == null) { System.out.println("no interface " + name); return; }
        Method target = null;
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length() && m.isAnnotationPresent(JavascriptInterface.class)) target = m;
        }
        if (target == null) { System.out.println("no method " + name + "." + method + " with " + args.length() + " arguments"); return; }
        Object[] values = new Object[args.length()];
        Class<?>[] types = target.getParameterTypes();
        for (int i = 0; i < values.length; i++) {
            Class<?> t = types[i];
            values[i] = t == int.class ? (Object) args.getInt(i) : t == long.class ? (Object) args.getLong(i)
                : t == boolean.class ? (Object) args.getBoolean(i) : t == double.class ? (Object) args.getDouble(i)
                : t == float.class ? (Object) (float) args.getDouble(i) : args.isNull(i) ? null : args.get(i).toString();
        }
        // the page calls its interfaces on a thread of the WebView's own, while the UI thread runs
        Method m = target;
        Object[] out = new Object[1];
        Thread bridgeThread = new Thread(() -> {
            try { out[0] = m.invoke(bridge, values); } catch (Exception e) { out[0] = "error: " + e.getCause(); }
        }, "JavaBridge");
        bridgeThread.start();
        while (bridgeThread.isAlive()) { idleMain(); bridgeThread.join(20); }
        System.out.println("=> " + (m.getReturnType() == void.class ? "(no value)" : out[0]));
    }

    /**
     * Answers the picker as the device's picker does: PATH is placed on the shared storage (linked at
     * its own path there unless it is in it already), a folder tree is handed as a tree Uri, a file as
     * a document Uri of the documents provider, with the grants the device gives. A new document is
     * made at PATH, or in the folder PATH under the title the app suggests. A picked 16-bit PCM WAV
     * decodes through the media stand-ins as the device's media framework decodes it.
     */
    private void pick(File file) throws IOException {
        if (pending == null) { System.out.println("no picker is open"); return; }
        String action = pending.intent.getAction();
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            if (file.isDirectory()) file = new File(file, pending.intent.getStringExtra(Intent.EXTRA_TITLE));
            file.createNewFile();
        }
        // A device's picker shows only what is there.
        if (!file.exists()) { System.out.println("nothing at " + file + ": the picker stays open"); return; }
        File storage = PickedDocuments.dir.getCanonicalFile();
        String path = file.getCanonicalPath().startsWith(storage.getPath() + File.separator)
            ? file.getCanonicalPath().substring(storage.getPath().length() + 1) : file.getPath().substring(1);
        File placed = new File(storage, path);
        if (!placed.exists()) {
            placed.getParentFile().mkdirs();
            Files.createSymbolicLink(placed.toPath(), file.toPath());
        }
        boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action);
        Uri uri = tree ? DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:" + path) : DocumentsContract.buildDocumentUri(STORAGE, "primary:" + path);
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) decodes(uri, Files.readAllBytes(file.toPath()));
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | (Intent.ACTION_GET_CONTENT.equals(action) ? 0
            : Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) | (tree ? Intent.FLAG_GRANT_PREFIX_URI_PERMISSION : 0);
        answer(Activity.RESULT_OK, new Intent().setData(uri).addFlags(flags));
    }

    /** Hands the samples of a 16-bit PCM WAV to the media stand-ins: one audio track, decoded as it is. */
    private static void decodes(Uri uri, byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0;
        for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4) + (in.getInt(at + 4) & 1)) {
            String chunk = new String(wav, at, 4, StandardCharsets.US_ASCII);
            if (chunk.equals("fmt ")) {
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
                bits = in.getShort(at + 22);
            } else if (chunk.equals("data") && bits == 16) {
                Device.decodes(uri, rate, channels, Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + in.getInt(at + 4))));
            }
        }
    }

    /** Allows the open permission request as a device's dialog does: the permissions granted, and the result naming them. */
    private void allow() {
        if (pending == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pending.intent.getAction())) { System.out.println("no permission request is open"); return; }
        String[] names = pending.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
    }

    private void answer(int code, Intent data) {
        if (pending == null) { System.out.println("no picker is open"); return; }
        Shadows.shadowOf(pendingFrom).receiveResult(pending.intent, code, data);
        pending = null;
    }

    private void key(int code) {
        current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void game() {
        startGameProcess();
        // The extras GameLaunchActivity hands on for a launch from the tool.
        current = open(Robolectric.buildActivity(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
            .putExtra("com.telbeno.mbwarband.FROM_TOOL", true).putExtra("multiplayer_trusted_mods_only", false)));
        System.out.println("activity: " + current.getClass().getName());
        routed();
        frames();
        ShadowNativeMods.calls.clear();
    }

    /** The game folder the launch routed to the engine (a picked document tree), if any. */
    private static void routed() {
        if (ShadowNativeMods.gameFolderRoots != null) System.out.println("engine: game folder " + String.join(" ", ShadowNativeMods.gameFolderRoots));
    }

    private void scene(String[] values) {
        ShadowNativeMods.scene = Integer.parseInt(values[0]);
        ShadowNativeMods.conditions = values.length > 1 ? Integer.parseInt(values[1]) : -1;
        frames();
    }

    private void tap(String id) throws InterruptedException {
        TouchControlView control = null;
        if (current instanceof GameActivity && ((GameActivity) current).getControls() != null) {
            for (TouchControlView c : ((GameActivity) current).getControls().getOverlays()) if (c.getControl().getId().equals(id)) control = c;
        }
        if (control == null) {
            if (tapWindow(id.split("\\s+"))) return;
            if (click(current.getWindow().getDecorView(), id)) Device.crashScreenLoaded();
            else System.out.println("no control, window or text " + id);
            return;
        }
        press(control, control.getWidth() / 2f, control.getHeight() / 2f);
    }

    /**
     * Presses and releases VIEW at X Y in it (the events' raw coordinates are that point's on the screen), runs the game's
     * frames and prints the engine calls the press made.
     */
    private static void press(View view, float x, float y) {
        ShadowNativeMods.calls.clear();
        Device.press(view, x, y);
        frames();
        engineCalls();
    }

    private static void engineCalls() {
        System.out.println("engine: " + ShadowNativeMods.calls);
        ShadowNativeMods.calls.clear();
    }

    /** The game's frames while the clock moves: the engine draws one at each vsync. */
    private static void frames() {
        for (int i = 0; i < 3; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            ShadowNativeMods.frame();
        }
        idleMain();
    }

    private static void idleMain() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app's work until it is idle, for at most 30 s: its threads (daemon ones too) until none
     * runs, and the main looper, moving its clock on a second at a time while work is queued, for at
     * most 10 s.
     */
    private void settle() throws InterruptedException {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long due = SystemClock.uptimeMillis() + 10_000;
        long end = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; System.currentTimeMillis() < end; ) {
            idleMain();
            started();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!hostThreads.contains(t) && t.getState() == Thread.State.RUNNABLE) busy = true;
            }
            // A thread that has just handed work on is given a moment to do so.
            quiet = busy ? 0 : quiet + 1;
            if (quiet < 3) { Thread.sleep(20); continue; }
            // Work left in the queue is due later, or waits for a frame (which comes as the clock moves).
            long now = SystemClock.uptimeMillis();
            if (main.getLastScheduledTaskTime().isZero() || now >= due) return;
            main.idleFor(Duration.ofMillis(Math.min(1000, due - now)));
            quiet = 0;
        }
    }

    /**
     * Starts the activities the app asked for, in turn, and names them (with the multiplayer session's module they
     * carry); one asked for a result is a picker. The tool's MainActivity (singleTask) takes a new intent instead.
     * Then a killed game process ends, and finished activities are destroyed.
     */
    private void started() throws InterruptedException {
        // Robolectric keeps every start of the process in two lists, the second without request codes.
        ShadowActivity starts = Shadows.shadowOf(current);
        for (ShadowActivity.IntentForResult next; (next = starts.getNextStartedActivityForResult()) != null; ) {
            starts.getNextStartedActivity();
            if (next.requestCode >= 0) {
                pending = next;
                pendingFrom = current;
                System.out.println("picker: " + next.intent.getAction() + " (request " + next.requestCode + ")");
                continue;
            }
            ComponentName component = next.intent.getComponent();
            if (component == null) { System.out.println("started outside: " + next.intent); continue; }
            String module = next.intent.getStringExtra("multiplayer_session_module");
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                if (type == GameActivity.class) startGameProcess();
                System.out.println("activity: " + component.getClassName() + (module == null ? "" : " (session on " + module + ")"));
                current = type == MainActivity.class ? mainController.newIntent(next.intent).get() : open(Robolectric.buildActivity(type, next.intent));
                if (type == GameActivity.class) routed();
            } catch (Throwable e) {
                System.out.println("could not start " + component.getClassName() + ": " + e);
            }
            gameKilled();
        }
        gameKilled();
        finished();
    }

    private Activity open(ActivityController<? extends Activity> controller) {
        opened.add(controller);
        Activity activity = controller.setup().get();
        // the engine draws on the game view's surface
        if (activity instanceof GameActivity) ShadowNativeMods.surface = ((GameActivity) activity).gameView;
        return activity;
    }

    /**
     * Destroys the activities that finished, as a device does, and brings back the one below. A finished game ends
     * its process (GameActivity kills it itself, after a moment).
     */
    private void finished() throws InterruptedException {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            if (!controller.get().isFinishing()) continue;
            opened.remove(controller);
            controller.pause().stop().destroy();
            if (!(controller.get() instanceof GameActivity)) continue;
            for (int i = 0; i < 100 && gamePid != 0 && !ShadowProcess.wasKilled(gamePid); i++) Thread.sleep(10);
            gameKilled();
        }
        if (!current.isDestroyed() || current instanceof MainActivity) return;
        current = opened.isEmpty() ? mainController.pause().resume().get() : opened.get(opened.size() - 1).get();
        System.out.println("activity: " + current.getClass().getName());
    }

    /** The game's process ends once it is killed (Process.killProcess: the restart screen's, or the game's own). */
    private void gameKilled() {
        if (gamePid != 0 && ShadowProcess.wasKilled(gamePid)) endGameProcess();
    }

    private void screen() {
        System.out.println("activity: " + current.getClass().getName());
        print(current.getWindow().getDecorView());
        if (current instanceof GameActivity) {
            GameActivity game = (GameActivity) current;
            int[] at = new int[2];
            game.getGameView().getLocationOnScreen(at);
            System.out.println("game view: " + game.getGameView().getWidth() + "x" + game.getGameView().getHeight() + " @ " + at[0] + "," + at[1]
                + (game.getControls() == null ? "" : ", controls in " + game.getControls().getBounds().toShortString()));
        }
        if (current instanceof GameActivity && ((GameActivity) current).getControls() != null) {
            for (TouchControlView c : ((GameActivity) current).getControls().getOverlays()) {
                System.out.println("control: " + c.getControl().getId() + (c.isActive() ? "" : " (hidden)"));
            }
        }
        for (View window : modWindows()) {
            System.out.println("window: " + window.getClass().getSimpleName() + " " + window.getWidth() + "x" + window.getHeight()
                + (window.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            for (Device.Text t : Device.texts(window)) System.out.println("  text: " + t.text + " @ " + Math.round(t.x) + "," + Math.round(t.y));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("webview: " + ((ShadowWebView) Shadows.shadowOf((WebView) view)).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }

    // ---- The engine's and the device's part in the game: AI events, speech, the game's process, mod windows ----

    /** What a device has before the session: the tool's process, the microphone allowed, and a speech recogniser. */
    private void device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(TOOL_PID);
        processes();
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "com.android.speech";
        recogniser.serviceInfo.name = "RecognitionService";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
    }

    /** The app's processes as ActivityManager lists them; the permissions granted to the app hold in each. */
    private void processes() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String name = app.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        running.add(new ActivityManager.RunningAppProcessInfo(name, TOOL_PID, new String[]{name}));
        if (gamePid != 0) running.add(new ActivityManager.RunningAppProcessInfo(name + ":game", gamePid, new String[]{name}));
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(running);
    }

    /** The game screen starts a ":game" process as a device does: a pid of its own, and the process's state fresh. */
    private void startGameProcess() {
        // The controls poll the engine every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        if (gamePid != 0) return;
        gamePid = ++lastPid;
        ShadowProcess.setPid(gamePid);
        processes();
        ModRuntimeLauncher.INSTANCE.setState(InitState.NOT_INITIALIZED);
        ModRuntimeLauncher.INSTANCE.setFailureMessage(null);
        ModRuntimeLauncher.INSTANCE.setModStartFailed(false);
        ModRuntimeLauncher.INSTANCE.setDisabledMods(new ArrayList<>());
        ModRuntimeLauncher.INSTANCE.setJavaModRuntime(null);
        ModRuntimeLauncher.INSTANCE.setAiModActive(false);
        AiModController.Companion.setInstance(null);
        System.out.println("process: " + RuntimeEnvironment.getApplication().getPackageName() + ":game pid " + gamePid);
    }

    /** crash [REASON [STATUS]]: the game's process ends, recorded as ActivityManager keeps exits (default a native crash, SIGSEGV). */
    private void crash(String[] args) throws Exception {
        if (gamePid == 0) { System.out.println("no game process is running"); return; }
        int reason = ApplicationExitInfo.class.getField("REASON_" + (args[0].isEmpty() ? "CRASH_NATIVE" : args[0].toUpperCase(Locale.ROOT))).getInt(null);
        // a signal ends with its number: SIGKILL 9, SIGSEGV 11
        int status = args.length > 1 ? Integer.parseInt(args[1]) : reason == ApplicationExitInfo.REASON_SIGNALED ? 9 : reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? 11 : 0;
        Runtime runtime = Runtime.getRuntime();
        long usedKib = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setPid(gamePid).setProcessName(app.getPackageName() + ":game").setReason(reason).setStatus(status)
            .setTimestamp(ShadowSystem.currentTimeMillis()).setPss(usedKib).setRss(usedKib).build());
        endGameProcess();
        Device.crashScreenLoaded();
    }

    /** The game's process ends: its threads and windows go with it, and the engine's state; the tool comes back from under the game. */
    private void endGameProcess() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals("AiMod events")) continue;
            t.setUncaughtExceptionHandler((thread, e) -> { });
            t.interrupt();
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View window : new ArrayList<>(windows.getWindowViews())) {
            boolean gameWindow = false;
            for (ActivityController<? extends Activity> c : opened) gameWindow |= c.get() instanceof GameActivity && window == c.get().getWindow().getDecorView();
            if (gameWindow || inGame(window.getContext())) windows.removeView(window, true);
        }
        opened.removeIf(c -> c.get() instanceof GameActivity);
        ShadowNativeMods.reset();
        gamePid = 0;
        ShadowProcess.setPid(TOOL_PID);
        processes();
        if (!(current instanceof GameActivity)) return;
        current = mainController.pause().resume().get();
        System.out.println("activity: " + current.getClass().getName());
    }

    private static boolean inGame(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof GameActivity;
    }

    /**
     * After each command: the game's AI event loop has taken the engine's events, and a recogniser that started listens.
     * Meanwhile the game's frames go on (what is posted behind a frame's layout runs once that frame has come).
     */
    private void deviceTurn() throws InterruptedException {
        Thread loop = named("AiMod events");
        for (int i = 0; loop != null && i < 250 && (!ShadowNativeMods.aiEvents.isEmpty() || loop.getState() != Thread.State.TIMED_WAITING); i++) {
            idleMain();
            Thread.sleep(20);
        }
        nextFrames();
        SpeechRecognizer recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recogniser != null && recogniser != listening && Shadows.shadowOf(recogniser).getLastRecognizerIntent() != null) {
            listening = recogniser;
            Shadows.shadowOf(recogniser).triggerOnReadyForSpeech(new Bundle());
            nextFrames();
            System.out.println("speech recogniser: listening (" + Shadows.shadowOf(recogniser).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE) + ")");
        }
    }

    private void nextFrames() {
        if (gamePid != 0) frames();
        else idleMain();
    }

    private static Thread named(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) return t;
        return null;
    }

    /** join MODULE [VERSION [ADDRESS [host]]]: the engine asks the game's ModDevice to restart into a multiplayer session on MODULE. */
    private void join(String[] args) {
        if (!(ShadowNativeMods.modDevice instanceof ModDevice)) { System.out.println("no game is running"); return; }
        ((ModDevice) ShadowNativeMods.modDevice).restartIntoMultiplayer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0,
            args.length > 2 ? args[2] : "", args.length > 3 && args[3].equals("host"));
    }

    /** hear TEXT: the open recogniser's result; a voice order reaches the engine at once, its release 150 ms later. */
    private void hear(String text) throws InterruptedException {
        SpeechRecognizer recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recogniser == null || Shadows.shadowOf(recogniser).isDestroyed()) { System.out.println("no speech recogniser is open"); return; }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        Shadows.shadowOf(recogniser).triggerOnResults(results);
        idleMain();
        Thread orders = named("Voice orders");
        if (orders != null) orders.join(10_000);
        for (int i = 0; i < 4; i++) frames();
        engineCalls();
    }

    /** The windows mods add through the window manager: not the activities' own, nor the touch controls. */
    private List<View> modWindows() {
        TouchControls controls = current instanceof GameActivity ? ((GameActivity) current).getControls() : null;
        List<View> found = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!window.getClass().getName().endsWith(".DecorView") && !(window instanceof TouchControlView)
                && (controls == null || window != controls.getPadWindow())) found.add(window);
        }
        return found;
    }

    /**
     * tap WINDOW [X Y]: presses and releases the mod window at X Y in it, else its middle, as drawn on the screen;
     * tap pad [X Y] the touch controls' pad (the map's and the orders' touch area).
     */
    private boolean tapWindow(String[] args) {
        View window = null;
        for (View w : modWindows()) if (w.getClass().getSimpleName().equals(args[0])) window = w;
        if (args[0].equals("pad") && current instanceof GameActivity && ((GameActivity) current).getControls() != null) window = ((GameActivity) current).getControls().getPadWindow();
        if (window == null) return false;
        if (window.getWidth() > 0 && window.getHeight() > 0) window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = args.length > 2 ? Float.parseFloat(args[1]) : window.getWidth() / 2f;
        float y = args.length > 2 ? Float.parseFloat(args[2]) : window.getHeight() / 2f;
        press(window, x, y);
        return true;
    }

    /** Clicks the activity's shown view whose text is TEXT. */
    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.performClick();
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
