// The start command's host (not part of the app): boots MainActivity under Robolectric with the
// stand-ins of stubs/, draws its first frame, then reads commands from standard input, one a line:
//   Name.method(json args)   calls the JavaScript interface Name of the current tool WebView, prints "=> " + result
//   pick PATH | cancel       answers the pending picker with file PATH, or cancelled
//   wait                     runs background work and the main looper until idle
//   screen                   prints the foreground activity and the texts it shows
//   back | key CODE          presses back, or sends a key
//   game                     opens the game screen (GameActivity) as the launch does once the game folder is in place
//   scene N [FLAGS]          sets the engine stand-in's scene and flags (default -1), then runs the game's frames
//   tap ID                   presses and releases the game's control ID
// Every script the app evaluates on the page is printed as "page: " + script. Activities the app
// starts are started in turn and named. Options: --pref NAME=VALUE puts a string preference into
// "game_manager" before the start (e.g. --pref ai.modelHost=http://127.0.0.1:8080 for ModelFileServer).
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbeno.mbwarband.MainActivity;
import com.telbeno.mbwarband.game.GameActivity;
import com.telbeno.mbwarband.game.TouchControls2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionNative.class, StartSession.PrintingWebView.class, ShadowNativeMods.class, ShadowNativeCompatibility.class,
    ShadowByteHook.class, ShadowDexClassLoader.class}, instrumentedPackages = {"com.telbeno.mbwarband.game", "com.bytedance.android.bytehook"})
public class StartSession {
    public static void main(String[] args) {
        StringBuilder prefs = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pref") && i + 1 < args.length) prefs.append(args[++i]).append('\n');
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

    private Activity current;
    private ShadowActivity.IntentForResult pending;
    private Activity pendingFrom;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNativeMods.reset();
        for (String pref : System.getProperty("start.prefs", "").split("\n")) {
            int eq = pref.indexOf('=');
            if (eq > 0) app.getSharedPreferences("game_manager", 0).edit().putString(pref.substring(0, eq), pref.substring(eq + 1)).commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
                else if (line.startsWith("pick ")) answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(line.substring(5).trim()))));
                else if (line.equals("cancel")) answer(Activity.RESULT_CANCELED, null);
                else if (line.equals("wait")) settle();
                else if (line.equals("screen")) screen();
                else if (line.equals("back")) key(KeyEvent.KEYCODE_BACK);
                else if (line.startsWith("key ")) key(Integer.parseInt(line.substring(4).trim()));
                else if (line.equals("game")) game();
                else if (line.startsWith("scene ")) scene(line.substring(6).trim().split("\\s+"));
                else if (line.startsWith("tap ")) tap(line.substring(4).trim());
                else System.out.println("unknown command");
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            idleMain();
            started();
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
        // The controls poll the engine every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        current = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("activity: " + current.getClass().getName());
        frames();
        ShadowNativeMods.calls.clear();
    }

    private void scene(String[] values) {
        ShadowNativeMods.scene = Integer.parseInt(values[0]);
        ShadowNativeMods.conditions = values.length > 1 ? Integer.parseInt(values[1]) : -1;
        frames();
    }

    private void tap(String id) {
        TouchControls2 control = null;
        if (current instanceof GameActivity && ((GameActivity) current).getControls() != null) {
            for (TouchControls2 c : ((GameActivity) current).getControls().getOverlays()) if (c.getControl().getId().equals(id)) control = c;
        }
        if (control == null) { System.out.println("no control " + id); return; }
        long now = android.os.SystemClock.uptimeMillis();
        control.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, control.getWidth() / 2f, control.getHeight() / 2f, 0));
        control.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, control.getWidth() / 2f, control.getHeight() / 2f, 0));
        frames();
        System.out.println("engine: " + ShadowNativeMods.calls);
        ShadowNativeMods.calls.clear();
    }

    private static void frames() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void idleMain() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main looper and the app's threads, until both are idle (at most 10 s). */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idleMain();
            started();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t != Thread.currentThread() && t.getState() == Thread.State.RUNNABLE && !t.isDaemon()) busy = true;
            }
            if (!busy && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) return;
            Thread.sleep(50);
        }
    }

    /** Starts the activities the app asked for, in turn, and names the pickers it opened. */
    private void started() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(current).getNextStartedActivityForResult();
        for (Intent intent; (intent = next(app)) != null; ) {
            if (picker != null && intent.filterEquals(picker.intent)) continue;
            ComponentName component = intent.getComponent();
            if (component == null) { System.out.println("started outside: " + intent); continue; }
            System.out.println("activity: " + component.getClassName());
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, intent).setup().get();
            } catch (Throwable e) {
                System.out.println("could not start " + component.getClassName() + ": " + e);
            }
        }
        if (picker != null) {
            pending = picker;
            pendingFrom = current;
            System.out.println("picker: " + picker.intent.getAction() + " (request " + picker.requestCode + ")");
        }
    }

    private Intent next(Application app) {
        Intent intent = Shadows.shadowOf(current).getNextStartedActivity();
        return intent != null ? intent : Shadows.shadowOf(app).getNextStartedActivity();
    }

    private void screen() {
        System.out.println("activity: " + current.getClass().getName());
        print(current.getWindow().getDecorView());
        if (current instanceof GameActivity && ((GameActivity) current).getControls() != null) {
            for (TouchControls2 c : ((GameActivity) current).getControls().getOverlays()) {
                System.out.println("control: " + c.getControl().getId() + (c.isActive() ? "" : " (hidden)"));
            }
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
}
