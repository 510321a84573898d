/*
 * Connects a floating color panel to native code through a small byte-message protocol. Slider
 * moves in the panel become 8-byte set requests, and settled values are saved as mod settings.
 * Native replies of at least 20 bytes carry a support bitmask and the current values, which are
 * pushed back into the panel. A value request goes out only after onGameReady has set the ready
 * flag and while a panel window exists, so whichever of onGameReady, onActivityAttached or panel
 * expansion comes last triggers it. The panel position survives a detach and reattach through the
 * x and y fields.
 */
package com.dorvaza.colorconfig;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.telbeno.mbwarband.modapi.JavaMod;
import com.telbeno.mbwarband.modapi.JavaModContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/** Floating controls for Gamma Restore and PostFX Restore. **/
public final class ColorConfigMod implements JavaMod {
    /**
     * Settings namespace under which committed light, contrast and balanced-contrast values are
     * saved.
     */
    private static final String POSTFX = "dorvaza.postfx-restore";

    /**
     * First byte of an incoming native message that carries current values.
     */
    private static final byte MESSAGE_VALUES = 1;
    /**
     * First byte of an outgoing message that sets one feature's value.
     */
    private static final byte REQUEST_SET = 2;

    /**
     * Outgoing one-byte request; it shares the value 1 with MESSAGE_VALUES because the two travel
     * in opposite directions.
     */
    private static final byte REQUEST_VALUES = 1;

    private JavaModContext host;
    private ColorPanelView view;
    private WindowManager.LayoutParams parameters;
    private boolean ready;
    /**
     * -1 means no position has been chosen yet; onActivityAttached then fills in a density-based
     * default, and later drags keep the last value across reattachment.
     */
    private int x = -1;
    private int y = -1;
    private boolean dragging;
    /**
     * Window offset captured when a drag begins, so each onDrag applies the view's total delta
     * from its down point instead of adding up increments.
     */
    private int dragX;
    private int dragY;

    private final ColorPanelView.Listener panel = new ColorPanelView.Listener() {
        @Override
        public void onChange(int feature, float value) {
            // Changes made before the game is ready are dropped, not queued.
            if (!ready) {
                return;
            }

            // Byte 0 is REQUEST_SET, byte 1 the feature id, bytes 2-3 stay zero, and bytes 4-7
            // hold the little-endian float; the absolute puts leave the buffer position unused.
            byte[] message = new byte[8];
            ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN)
                    .put(0, REQUEST_SET)
                    .put(1, (byte) feature)
                    .putFloat(4, value);
            host.sendToNative(message);
        }

        @Override
        public void onCommit(int feature, float value) {
            String key = null;
            String stored;
            if (feature == ColorPanelView.BALANCED) {
                key = "balanced-contrast";
                // The view sends balanced contrast as 1 or 0, so any non-zero value is stored as
                // "true"; other values use two decimals, for example 0.8 becomes "0.80".
                stored = value != 0f ? "true" : "false";
            } else {
                stored = String.format(Locale.US, "%.2f", value);
                // GAMMA matches no branch, so key stays null and the gamma value is not saved
                // here.
                if (feature == ColorPanelView.LIGHT) {
                    key = "light";
                } else if (feature == ColorPanelView.CONTRAST) {
                    key = "contrast";
                }
            }
            if (key != null) {
                host.saveModSetting(POSTFX, key, stored);
            }
        }

        @Override
        public void onExpanded(boolean expanded) {
            if (expanded) {
                requestValues();
            }
        }

        @Override
        public void onDrag(float deltaX, float deltaY) {
            ColorPanelView currentView = view;
            WindowManager.LayoutParams layout = parameters;
            if (currentView == null || layout == null) {
                return;
            }

            if (!dragging) {
                dragging = true;
                dragX = layout.x;
                dragY = layout.y;
            }
            // With TOP|RIGHT gravity, x counts leftward from the right edge, so deltaX is
            // subtracted; for example dragX 100 and a 30 px move right gives x 70. Clamping at 0
            // keeps the window from passing the right or top edge.
            layout.x = Math.max(0, dragX - Math.round(deltaX));
            layout.y = Math.max(0, dragY + Math.round(deltaY));
            // Keeping the position in fields lets a later onActivityAttached restore it.
            x = layout.x;
            y = layout.y;
            host.updateWindow(currentView, layout);
        }

        @Override
        public void onDrop() {
            dragging = false;
        }
    };

    @Override
    public void onLoad(JavaModContext context) {
        host = context;
    }

    @Override
    public void onGameReady() {
        ready = true;
        requestValues();
    }

    @Override
    public void onActivityAttached(Activity activity) {
        // Only one panel window exists at a time.
        if (view != null) {
            return;
        }

        view = new ColorPanelView(activity, panel);
        // Default is 40 dp from the right and 2 dp from the top; at density 2 that gives x 80 and
        // y 4.
        if (x < 0) {
            float density = activity.getResources().getDisplayMetrics().density;
            x = Math.round(40f * density);
            y = Math.round(2f * density);
        }

        parameters = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        parameters.gravity = Gravity.TOP | Gravity.RIGHT;
        parameters.x = x;
        parameters.y = y;
        // setFitInsetsTypes exists from API 30 on; passing 0 keeps system-bar insets from shifting
        // the window, so offsets count from the screen edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            parameters.setFitInsetsTypes(0);
        }
        host.addWindow(view, parameters);
        requestValues();
    }

    @Override
    public void onActivityDetached(Activity activity) {
        ColorPanelView currentView = view;
        if (currentView != null) {
            host.removeWindow(currentView);
        }
        // With view cleared, requestValues and onNativeMessage do nothing until the next attach.
        view = null;
        parameters = null;
        dragging = false;
    }

    @Override
    public void onNativeMessage(byte[] message) {
        // Byte 0 is the type, byte 1 the support bitmask, and floats at 4, 8, 12 and 16 are gamma,
        // light, contrast and the balanced flag, so 20 bytes is the minimum.
        if (view == null || message.length < 20 || message[0] != MESSAGE_VALUES) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        view.setValues(message[1], buffer.getFloat(4), buffer.getFloat(8),
                buffer.getFloat(12), buffer.getFloat(16) != 0f);
    }

    private void requestValues() {
        if (ready && view != null) {
            host.sendToNative(new byte[]{REQUEST_VALUES});
        }
    }
}
