// What the device does for the tests and the start host (not part of the app): a finger's touch on a
// view, the texts a window shows and where, the media framework decoding a clip of 16-bit PCM, and
// the app's threads and frames running until its crash screen has loaded.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Device {
    private Device() {
    }

    /** A text a window shows, and where it is in the window. */
    public static final class Text {
        public final String text;
        public final float x, y;

        Text(String text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A finger down on VIEW at X Y and up 50 ms later, having moved to MOVE_TO_X first when given; the events' raw
     * coordinates are the point's on the screen.
     */
    public static void press(View view, float x, float y, float... moveToX) {
        long now = SystemClock.uptimeMillis();
        float upX = moveToX.length > 0 ? moveToX[0] : x;
        int[] screen = new int[2];
        view.getLocationOnScreen(screen);
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen[0] + x, screen[1] + y, 0));
        if (moveToX.length > 0) events.add(MotionEvent.obtain(now, now + 25, MotionEvent.ACTION_MOVE, screen[0] + upX, screen[1] + y, 0));
        events.add(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen[0] + upX, screen[1] + y, 0));
        for (MotionEvent event : events) {
            event.offsetLocation(-screen[0], -screen[1]);
            view.dispatchTouchEvent(event);
        }
    }

    /** The texts WINDOW shows and where they are in it: its text views', and what its other views draw. */
    public static List<Text> texts(View window) {
        List<Text> found = new ArrayList<>();
        texts(window, window, found);
        return found;
    }

    private static void texts(View window, View view, List<Text> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(window, ((ViewGroup) view).getChildAt(i), found);
            return;
        }
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        window.getLocationInWindow(origin);
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) found.add(new Text(text.toString(), at[0] - origin[0], at[1] - origin[1]));
            return;
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = Shadows.shadowOf(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            found.add(new Text(text.text, at[0] - origin[0] + text.x, at[1] - origin[1] + text.y));
        }
    }

    /** The media framework reads URI as one audio track of 16-bit PCM at RATE with CHANNELS, and decodes it as it is. */
    public static void decodes(Uri uri, int rate, int channels, byte[] pcm) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null),
            MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (input, output) -> output.put(input)));
    }

    /**
     * The crash screen reads its logs on threads of its own (crash-dump, crash-related-dump): runs them to the end, and the
     * main looper with the frames that lay out what they show (once the game has paused the frames, they come as the clock moves).
     */
    public static void crashScreenLoaded() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("crash-")) t.join(5000);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }
}
