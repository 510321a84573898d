/*
 * Draws a floating debug panel: a header, the statistics rows and, when expanded, a row of toggle
 * buttons and the newest log lines, all in one monospace paint. Each setter stores a preformatted
 * string and calls changed(), so the panel is measured and drawn again and its height follows the
 * row count. onMeasure, onDraw and tap all derive rows from infoLines() and lineHeight, so they
 * must stay in step. Touches split into drags, reported to the Listener as screen offsets, and
 * taps that toggle expansion or a button.
 */
package com.dorvaza.debugoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The movable statistics panel, drawn by the mod itself, one text line per row. **/
final class OverlayView extends View {
    /** Panel events; the mod turns them into native requests and window moves. */
    interface Listener {
        void onExpanded(boolean expanded);

        void onLog(boolean enabled);

        void onPicker(boolean enabled);

        void onGpu(boolean enabled);

        void onCopy();

        /**
         * The deltas are measured from the finger-down point, not from the previous move.
         */
        void onDrag(float deltaX, float deltaY);

        void onDrop();
    }

    private static final int BACKGROUND = 0xb0000000;
    private static final int BUTTON = 0x40ffffff;
    private static final int ACCENT = 0xffffd166;
    private static final int TEXT = 0xffe8e8e8;
    private static final int DIM = 0xff9a9a9a;
    /**
     * Indexed by thermalLevel, which setThermal clamps into this array's range.
     */
    private static final int[] THERMAL = {TEXT, 0xffffb04a, 0xffff5a5a};
    /**
     * Once this many lines are held, each new line drops the oldest.
     */
    private static final int MAX_LOG = 200;

    private final Listener listener;
    /**
     * Fixed at construction and decides whether a Log button exists at all, while logOn is that
     * button's toggle.
     */
    private final boolean logShown;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final RectF button = new RectF();
    private final float padding;
    private final float lineHeight;
    private final float radius;
    private final float touchSlop;
    private final int width;

    private boolean expanded;
    private boolean logOn;
    private boolean pickerOn;
    private boolean gpuOn;
    /**
     * Stays 0 until set, and then shownLog falls back to a fixed 12 rows.
     */
    private int availableHeight;

    private String ping = "Ping -";
    private String frame = "FPS -";
    private String display = "";
    private String rss = "RSS -";
    private String[] memory = new String[0];
    private String thermal = "";
    private int thermalLevel;
    private String gpu = "";
    private String[] pick = new String[0];
    private String copyStatus = "Copy";
    private final List<String> log = new ArrayList<>();

    private float downX;
    private float downY;
    private boolean dragging;

    OverlayView(Context context, boolean logEnabled, Listener listener) {
        super(context);
        this.listener = listener;
        this.logShown = logEnabled;
        this.logOn = logEnabled;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, metrics));
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Font height plus a 2 dp gap, so with density 2 each row gets 4 px of spacing.
        lineHeight = fontMetrics.descent - fontMetrics.ascent + metrics.density * 2f;
        padding = metrics.density * 6f;
        radius = metrics.density * 8f;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The width is the smaller of 300 dp and 45% of the longer screen side; at density 3 on
        // 1080x2400 that is min(900, 1080) = 900 px.
        width = (int) Math.min(metrics.density * 300f,
                Math.max(metrics.widthPixels, metrics.heightPixels) * .45f);
    }

    void setPing(int milliseconds) {
        // A negative value means there is no measurement yet.
        ping = milliseconds < 0 ? "Ping -" : "Ping " + milliseconds + " ms";
        changed();
    }

    void setFrame(int fps, long min, long avg, long max, float refresh, String host) {
        // The frame times are divided by 1000 and labelled ms, so 16667 shows as 16.7.
        frame = String.format(Locale.US, "FPS %d  frame %.1f/%.1f/%.1f ms",
                fps, min / 1000f, avg / 1000f, max / 1000f);
        // An empty host adds nothing after the refresh rate.
        display = String.format(Locale.US, "%.0f Hz", refresh) + (host.isEmpty() ? "" : "  " + host);
        changed();
    }

    void setRss(long megabytes) {
        rss = "RSS " + megabytes + " MB";
        changed();
    }

    void setMemory(String[] lines) {
        memory = lines;
        changed();
    }

    void setThermal(String line, int level) {
        thermal = line;
        // Out-of-range levels are clamped, so 5 becomes 2 and -1 becomes 0.
        thermalLevel = Math.max(0, Math.min(THERMAL.length - 1, level));
        changed();
    }

    void setGpu(String line) {
        gpu = line;
        changed();
    }

    void setPick(String[] lines) {
        pick = lines;
        changed();
    }

    void setCopyStatus(String status) {
        copyStatus = status;
        changed();
    }

    void setAvailableHeight(int height) {
        availableHeight = height;
        changed();
    }

    boolean isExpanded() {
        return expanded;
    }

    boolean isLogOn() {
        // logOn only counts when the Log button exists.
        return logShown && logOn;
    }

    void clearLog() {
        log.clear();
        changed();
    }

    void addLog(String line) {
        log.add(line);
        if (log.size() > MAX_LOG) {
            log.remove(0);
        }
        changed();
    }

    /** The statistics as shown, one line each, for the clipboard. */
    String panelText() {
        StringBuilder text = new StringBuilder();
        for (String line : infoLines()) {
            text.append(line).append('\n');
        }
        // trim drops the final newline and any empty rows at either end, such as an unset gpu
        // line; empty rows in the middle remain.
        return text.toString().trim();
    }

    private List<String> infoLines() {
        // These first three rows are always present, even when empty.
        List<String> lines = new ArrayList<>(Arrays.asList(ping + "  " + frame, display, rss));
        if (expanded) {
            lines.addAll(Arrays.asList(memory));
            lines.add(thermal);
            lines.add(gpu);
            lines.addAll(Arrays.asList(pick));
        }
        return lines;
    }

    /** The log lines that fit below the panel's other rows. */
    private List<String> shownLog() {
        if (!expanded || !isLogOn()) {
            return new ArrayList<>();
        }
        // Rows fit into 60% of the available height, minus the info rows and 2 for the header and
        // buttons; for example 1000 px, padding 12 and lineHeight 30 give (600-24)/30 = 19, so
        // 19-8-2 = 9 rows with 8 info rows.
        int rows = availableHeight > 0
                ? (int) ((availableHeight * .6f - padding * 2) / lineHeight) - infoLines().size() - 2
                : 12;
        // Clamped so a small window gives no rows and a short log gives all of it.
        rows = Math.max(0, Math.min(rows, log.size()));
        return log.subList(log.size() - rows, log.size());
    }

    private String[] buttons() {
        // The copy label is always last, and tap sends any label other than Log, Pick or GPU to
        // onCopy.
        return logShown ? new String[]{"Log", "Pick", "GPU", copyStatus}
                : new String[]{"Pick", "GPU", copyStatus};
    }

    private boolean buttonOn(String label) {
        // The copy button never shows as on.
        return label.equals("Log") ? logOn : label.equals("Pick") ? pickerOn
                : label.equals("GPU") && gpuOn;
    }

    private void changed() {
        // requestLayout is needed because the height depends on the row count; invalidate alone
        // would keep the old size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Rows: the header, the statistics, then when expanded the buttons and the log.
        int rows = 1 + infoLines().size() + (expanded ? 1 + shownLog().size() : 0);
        // The width ignores the measure specs; four rows at lineHeight 30 with padding 12 give
        // 4*30+24 = 144 px.
        setMeasuredDimension(width, (int) (rows * lineHeight + 2f * padding));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0f, 0f, getWidth(), getHeight());
        fill.setColor(BACKGROUND);
        canvas.drawRoundRect(bounds, radius, radius, fill);
        // ascent is negative, so this is the distance from a row's top to its baseline.
        float ascent = -paint.getFontMetrics().ascent;
        float y = padding;
        paint.setColor(ACCENT);
        canvas.drawText(expanded ? "Debug -" : "Debug +", padding, y + ascent, paint);
        y += lineHeight;
        for (String line : infoLines()) {
            // The row is compared by reference, so only the row that is the thermal string gets
            // the level colour.
            paint.setColor(line == thermal ? THERMAL[thermalLevel] : TEXT);
            canvas.drawText(line, padding, y + ascent, paint);
            y += lineHeight;
        }
        if (!expanded) {
            return;
        }
        String[] labels = buttons();
        // Each button gets an equal cell, inset by a quarter of the padding on both sides.
        float cell = (getWidth() - padding * 2f) / labels.length;
        for (int index = 0; index < labels.length; ++index) {
            button.set(padding + index * cell + padding / 4f, y,
                    padding + (index + 1) * cell - padding / 4f, y + lineHeight);
            fill.setColor(buttonOn(labels[index]) ? ACCENT : BUTTON);
            canvas.drawRoundRect(button, radius / 2f, radius / 2f, fill);
            paint.setColor(TEXT);
            canvas.drawText(labels[index], button.left + padding / 2f, y + ascent, paint);
        }
        // The buttons take exactly one row, which tap relies on.
        y += lineHeight;
        paint.setColor(DIM);
        for (String line : shownLog()) {
            canvas.drawText(line, padding, y + ascent, paint);
            y += lineHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates keep the deltas valid while the window moves under the finger.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is crossed, the gesture stays a drag until the finger lifts.
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    listener.onDrag(x - downX, y - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    listener.onDrop();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
        }
    }

    private void tap(float x, float y) {
        // Row 0 is the header; with padding 12 and lineHeight 30, y = 50 gives 38/30 = 1.
        int row = (int) ((y - padding) / lineHeight);
        // Rows are laid out as in onDraw, so a tap finds its row without a drawn frame.
        if (!expanded || row <= 0) {
            // When collapsed, any tap expands the panel; when expanded, only a tap on the header
            // collapses it.
            expanded = !expanded;
            listener.onExpanded(expanded);
            changed();
            return;
        }
        // Only the button row reacts, and taps on the statistics or log rows are ignored.
        if (row != 1 + infoLines().size()) {
            return;
        }
        String[] labels = buttons();
        // With width 600, padding 12 and 4 labels each cell is 144 px, so x = 300 gives 288/144 =
        // 2, which is GPU; the clamp catches taps in the side padding.
        int index = (int) ((x - padding) / ((getWidth() - padding * 2f) / labels.length));
        String label = labels[Math.max(0, Math.min(labels.length - 1, index))];
        if (label.equals("Log")) {
            logOn = !logOn;
            listener.onLog(logOn);
        } else if (label.equals("Pick")) {
            pickerOn = !pickerOn;
            listener.onPicker(pickerOn);
        } else if (label.equals("GPU")) {
            gpuOn = !gpuOn;
            listener.onGpu(gpuOn);
        } else {
            listener.onCopy();
        }
        // The panel is redrawn so the button highlight follows the new state.
        changed();
    }
}
