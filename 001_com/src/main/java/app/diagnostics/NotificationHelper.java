/*
 * Wraps notification APIs added in Android 8 (API 26) around the channel id texture_cache. The
 * builder targets the same id, so that channel must be registered before its notifications can
 * show.
 */
package app.diagnostics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationHelper {
    public static NotificationChannel createChannel(String name) {
        // Low importance shows the notification without sound.
        return new NotificationChannel("texture_cache", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "texture_cache");
    }

    public static void applyTimeout(Notification.Builder builder, long ms) {
        builder.setTimeoutAfter(ms);
    }

    // Intentionally empty.
    public static void noOp() {}
}
