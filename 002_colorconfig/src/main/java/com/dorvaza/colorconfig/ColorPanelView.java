/*
 * Draws and handles touch for a small panel that collapses to a "Color" label and expands into up
 * to three stepped sliders, a Reset button and a balanced-contrast checkbox. setValues supplies a
 * support bitmask and current values; the bitmask decides which sliders show and so the measured
 * height. onDraw sets the hit rectangles for slider tracks, reset, header and checkbox, and
 * onTouchEvent tests against them, so touches follow the most recent draw. A gesture either moves
 * a slider, drags the panel or counts as a tap. Results leave through the Listener: onChange for
 * live values and onCommit once a value settles.
 */
package com.dorvaza.colorconfig;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

/** Compact, movable settings panel drawn by the mod itself. **/
final class ColorPanelView extends View {
    /**
     * The first three ids also index the sliders array, and each id is sent to the listener as the
     * feature number.
     */
    static final int GAMMA = 0;
    static final int LIGHT = 1;
    static final int CONTRAST = 2;
    static final int BALANCED = 3;

    interface Listener {
        void onChange(int feature, float value);

        void onCommit(int feature, float value);

        void onExpanded(boolean expanded);

        void onDrag(float deltaX, float deltaY);

        void onDrop();
    }

    /**
     * Bits of the supported mask passed to setValues.
     */
    private static final int HAS_GAMMA = 1;
    private static final int HAS_POSTFX = 1 << 1;

    private static final int BACKGROUND = 0xb0000000;
    private static final int BUTTON = 0x40ffffff;
    private static final int ACCENT = 0xffffd166;
    private static final int TEXT = 0xffe8e8e8;
    private static final int DIM = 0xff9a9a9a;
    private static final int TRACK = 0x60ffffff;

    private final Listener listener;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Rect textBounds = new Rect();
    private final float padding;
    private final float lineHeight;
    private final float trackHeight;
    private final float thumbRadius;
    private final float radius;
    /**
     * Expanded width: 280 dp, capped at 40% of the longer screen side; at density 3 on a 2400x1080
     * screen that is min(840, 960) = 840 px.
     */
    private final int width;
    /**
     * Order must match GAMMA, LIGHT and CONTRAST because setValues and other code index this array
     * by those constants; the last argument is the default that Reset restores.
     */
    private final Slider[] sliders = new Slider[]{
            new Slider(GAMMA, "Gamma", 1.5f, 2.5f, 0.05f, 2.2f),
            new Slider(LIGHT, "Brightness", 0.25f, 2f, 0.05f, 0.8f),
            new Slider(CONTRAST, "Contrast", 0.5f, 3f, 0.05f, 1f)
    };

    private boolean collapsed = true;
    /**
     * Stays false until the first setValues, choosing between "Loading" and the hint text when no
     * slider is shown.
     */
    private boolean known;
    /**
     * Slider under the finger; setValues skips it so incoming values do not move the thumb
     * mid-gesture.
     */
    private Slider active;
    private boolean balanced;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private final float touchSlop;
    private final RectF header = new RectF();
    private final RectF reset = new RectF();
    private final RectF balancedBox = new RectF();
    private final RectF square = new RectF();

    ColorPanelView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12f, metrics));
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Font height plus a 4 dp gap between lines.
        lineHeight = fontMetrics.descent - fontMetrics.ascent + metrics.density * 4f;
        padding = metrics.density * 8f;
        trackHeight = metrics.density * 28f;
        thumbRadius = metrics.density * 8f;
        radius = metrics.density * 8f;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        width = (int) Math.min(metrics.density * 280f,
                Math.max(metrics.widthPixels, metrics.heightPixels) * .40f);
    }

    void setValues(int supported, float gamma, float light, float contrast,
            boolean balancedContrast) {
        known = true;
        sliders[GAMMA].shown = (supported & HAS_GAMMA) != 0;
        sliders[LIGHT].shown = sliders[CONTRAST].shown =
                (supported & HAS_POSTFX) != 0;
        balanced = balancedContrast;
        float[] values = new float[]{gamma, light, contrast};
        for (int index = 0; index < sliders.length; ++index) {
            // The held slider keeps its local value, and hidden sliders keep their old one.
            if (sliders[index].shown && sliders[index] != active) {
                sliders[index].value = sliders[index].snap(values[index]);
            }
        }
        // Relayout is needed because the shown count changes the measured height.
        requestLayout();
        invalidate();
    }

    private int shownCount() {
        int count = 0;
        for (Slider slider : sliders) {
            if (slider.shown) {
                ++count;
            }
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (collapsed) {
            float textWidth = paint.measureText("Color");
            setMeasuredDimension((int) (textWidth + 2f * padding),
                    (int) (lineHeight + padding));
            return;
        }

        int visible = shownCount();
        float height = padding + lineHeight;
        // With no slider shown, one line is reserved for the hint text. With two shown and
        // contrast among them: padding + line + 2 × (line + track) + padding, then line + padding
        // more for the checkbox.
        height += visible > 0 ? visible * (lineHeight + trackHeight) : lineHeight;
        height += padding;
        if (sliders[CONTRAST].shown) {
            height += lineHeight + padding;
        }
        setMeasuredDimension(width, (int) height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0f, 0f, getWidth(), getHeight());
        fill.setColor(BACKGROUND);
        canvas.drawRoundRect(bounds, radius, radius, fill);
        // Offset from the top of a line to its text baseline.
        float ascent = -paint.getFontMetrics().ascent;
        if (collapsed) {
            paint.setColor(TEXT);
            // Subtracting the glyph bounds' top and bottom centers the drawn glyphs vertically,
            // not the full font box.
            paint.getTextBounds("Color", 0, 5, textBounds);
            canvas.drawText("Color", (getWidth() - paint.measureText("Color")) / 2f,
                    (getHeight() - textBounds.top - textBounds.bottom) / 2f, paint);
            return;
        }

        header.set(0f, 0f, getWidth(), lineHeight + padding);
        paint.setColor(TEXT);
        canvas.drawText("Color", padding, padding + ascent, paint);
        float resetWidth = paint.measureText("Reset") + 2f * padding;
        // The reset box starts a quarter of the padding above the header text and lies inside the
        // header rectangle.
        reset.set(getWidth() - padding - resetWidth, padding - padding / 4f,
                getWidth() - padding, padding + lineHeight);
        if (shownCount() > 0) {
            fill.setColor(BUTTON);
            canvas.drawRoundRect(reset, radius / 2f, radius / 2f, fill);
            canvas.drawText("Reset", reset.left + padding, padding + ascent, paint);
        }
        float y = padding + lineHeight;

        if (shownCount() == 0) {
            paint.setColor(DIM);
            canvas.drawText(known ? "Turn on Gamma Restore or PostFX Restore" : "Loading",
                    padding, y + ascent, paint);
            return;
        }

        for (Slider slider : sliders) {
            if (!slider.shown) {
                // Clears the track left from an earlier draw when this slider was shown.
                slider.track.setEmpty();
                continue;
            }

            paint.setColor(TEXT);
            canvas.drawText(slider.label, padding, y + ascent, paint);
            String value = String.format(Locale.US, "%.2f", slider.value);
            canvas.drawText(value, getWidth() - padding - paint.measureText(value), y + ascent, paint);
            float top = y + lineHeight;
            slider.track.set(padding, top, getWidth() - padding, top + trackHeight);

            // Ends are inset by the thumb radius so the thumb stays inside at min and max; slide
            // uses the same left and right, and the two must stay in step. For example, gamma 2.2
            // on 1.5–2.5 sits 70% of the way along.
            float left = padding + thumbRadius;
            float right = getWidth() - padding - thumbRadius;
            float middle = top + trackHeight / 2f;
            float position = left + (right - left)
                    * (slider.value - slider.min) / (slider.max - slider.min);
            float barRadius = thumbRadius / 3f;
            fill.setColor(TRACK);
            canvas.drawRoundRect(left, middle - barRadius, right,
                    middle + barRadius, barRadius, barRadius, fill);
            fill.setColor(ACCENT);
            canvas.drawRoundRect(left, middle - barRadius, position,
                    middle + barRadius, barRadius, barRadius, fill);
            canvas.drawCircle(position, middle,
                    slider == active ? thumbRadius * 1.25f : thumbRadius, fill);
            y = top + trackHeight;
        }

        // Cleared each draw so taps do not hit a checkbox that is not drawn.
        balancedBox.setEmpty();
        if (!sliders[CONTRAST].shown) {
            return;
        }

        y += padding / 2f;
        float size = lineHeight * .7f;
        float top = y + (lineHeight - size) / 2f;
        // The hit area spans the full width plus half a padding above and below, larger than the
        // drawn square.
        balancedBox.set(0f, y - padding / 2f, getWidth(), y + lineHeight + padding / 2f);
        square.set(padding, top, padding + size, top + size);
        fill.setColor(TRACK);
        canvas.drawRoundRect(square, radius / 4f, radius / 4f, fill);
        if (balanced) {
            square.inset(size / 4f, size / 4f);
            fill.setColor(ACCENT);
            canvas.drawRoundRect(square, radius / 8f, radius / 8f, fill);
        }
        paint.setColor(TEXT);
        canvas.drawText("Balanced contrast", padding + size + padding, y + ascent, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Screen coordinates are used for dragging because the window moves under the finger,
        // which would shift view-local coordinates.
        lastX = event.getRawX();
        lastY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX;
                downY = lastY;
                dragging = false;
                // A collapsed panel never starts a slider, so every touch there drags or taps.
                active = collapsed ? null : sliderAt(event.getX(), event.getY());
                if (active != null) {
                    slide(event.getX());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (active != null) {
                    slide(event.getX());
                    return true;
                }
                // A drag starts only once the finger leaves the touch slop around the down point.
                if (!dragging && Math.hypot(lastX - downX, lastY - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Passes the total offset from the down point, not the step since the last
                    // move.
                    listener.onDrag(lastX - downX, lastY - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never counts as a tap.
                boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP
                        && !dragging;
                if (active != null) {
                    // The final value is committed once, on release, after the live onChange
                    // calls.
                    listener.onCommit(active.key, active.value);
                    active = null;
                } else if (dragging) {
                    dragging = false;
                    listener.onDrop();
                } else if (tap) {
                    tap(event.getX(), event.getY());
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private Slider sliderAt(float x, float y) {
        for (Slider slider : sliders) {
            if (slider.shown && slider.track.contains(x, y)) {
                return slider;
            }
        }
        return null;
    }

    private void slide(float x) {
        float left = padding + thumbRadius;
        float right = getWidth() - padding - thumbRadius;
        // The fraction is clamped to 0–1; for gamma, a fraction of 0.43 gives 1.5 + 0.43 = 1.93,
        // which snaps to 1.95.
        float fraction = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        float value = active.snap(active.min
                + fraction * (active.max - active.min));
        // Listener calls and redraws happen only when the snapped value actually changes.
        if (value == active.value) {
            return;
        }
        active.value = value;
        listener.onChange(active.key, value);
        invalidate();
    }

    private void tap(float x, float y) {
        if (collapsed) {
            setCollapsed(false);
            return;
        }
        // Reset is tested before the header because its box lies inside the header rectangle;
        // otherwise a Reset tap would collapse the panel.
        if (shownCount() > 0 && reset.contains(x, y)) {
            for (Slider slider : sliders) {
                if (slider.shown) {
                    slider.value = slider.initial;
                    listener.onChange(slider.key, slider.value);
                    listener.onCommit(slider.key, slider.value);
                }
            }
            // Balanced contrast is reset only when its checkbox exists, that is when contrast is
            // shown.
            if (sliders[CONTRAST].shown) {
                setBalanced(false);
            }
            return;
        }
        if (balancedBox.contains(x, y)) {
            setBalanced(!balanced);
            return;
        }
        // A tap elsewhere in the header collapses the panel; taps on empty areas below do nothing.
        if (header.contains(x, y)) {
            setCollapsed(true);
        }
    }

    private void setBalanced(boolean value) {
        balanced = value;
        listener.onChange(BALANCED, value ? 1f : 0f);
        listener.onCommit(BALANCED, value ? 1f : 0f);
        invalidate();
    }

    private void setCollapsed(boolean value) {
        collapsed = value;
        // Expanding makes the mod ask native code for fresh values.
        listener.onExpanded(!value);
        requestLayout();
        invalidate();
    }

    private static final class Slider {
        final int key;
        final String label;
        final float min;
        final float max;
        final float step;
        final float initial;
        final RectF track = new RectF();
        float value;
        boolean shown;

        Slider(int key, String label, float min, float max,
                float step, float value) {
            this.key = key;
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.initial = value;
            this.value = value;
        }

        float snap(float value) {
            // Rounds to the nearest step counted from min, then clamps. For example, min 0.25,
            // step 0.05, value 0.83: (0.58 / 0.05) = 11.6 rounds to 12, giving 0.85. Float
            // arithmetic can leave tiny errors, which the %.2f display and storage hide.
            float snapped = min + Math.round((value - min) / step) * step;
            return Math.max(min, Math.min(max, snapped));
        }
    }
}
