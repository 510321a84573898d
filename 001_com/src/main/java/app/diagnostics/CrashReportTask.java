/*
 * Gathers crash diagnostics in two stages within one Runnable class. A kind 0 instance reads the
 * crash log buffer and keeps every line from any process that logged a line accepted by transform.
 * It then evaluates bufferProvider for the log text and posts a kind 1 instance to the UI thread
 * with these results. The kind 1 instance acts only if condition still holds, and then either
 * reloads the tool or fills the error views. Fields hold different types per kind, so each must be
 * cast according to kind.
 */
package app.diagnostics;

import android.view.View;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import com.telbeno.mbwarband.MainActivity;
import com.telbeno.mbwarband.m1p.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class CrashReportTask implements Runnable {
    public final MainActivity activity;
    /**
     * Holds a Function0 in kind 0 but the collected log string in kind 1.
     */
    public final Object bufferProvider;
    /**
     * Holds a Function1 in kind 0 but a String in kind 1.
     */
    public final Object fallback;
    /**
     * Evaluated only in kind 1; a false result drops the whole report.
     */
    public final Function0<?> condition;
    public final boolean hasError;
    public final String message;
    public final View view;
    public final String prefix;
    public final Function1 transform;
    /**
     * Fixed by the constructor used: 0 for the collecting stage, 1 for the display stage.
     */
    public final int kind;

    // kind 0: collects the crash logs off the UI thread, then posts a kind 1 task.
    public CrashReportTask(MainActivity activity, Function0<?> bufferProvider, Function1 transform, Function0<?> condition, boolean hasError, Function1 fallback, View view, String message, String prefix) {
        this.kind = 0;
        this.activity = activity;
        this.bufferProvider = bufferProvider;
        this.transform = transform;
        this.condition = condition;
        this.hasError = hasError;
        this.fallback = fallback;
        this.view = view;
        this.message = message;
        this.prefix = prefix;
    }

    // kind 1: shows the collected error details on the UI thread.
    public CrashReportTask(Function0<?> condition, boolean hasError, String message, MainActivity activity, Function1 transform, View view, String prefix, String bufferProvider, Function1 lineFilter, String fallback) {
        this.kind = 1;
        this.condition = condition;
        this.hasError = hasError;
        this.message = message;
        this.activity = activity;
        this.transform = transform;
        this.view = view;
        this.prefix = prefix;
        this.bufferProvider = bufferProvider;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        Object fallback = this.fallback;
        Object bufferProvider = this.bufferProvider;
        String crashLogs = null;
        switch (kind) {
            case 0: {
                Set<String> empty = Collections.emptySet();
                MainActivity activity = this.activity;
                // A null result means no crash buffer was read, and crashLogs then stays null.
                String crashRaw = MainActivity.readLogcat("crash", null, empty);
                Function1 transform = this.transform;
                if (crashRaw != null) {
                    // lines is walked twice below; each pass splits crashRaw again from the start.
                    Iterable lines = SequencesKt.asIterable(StringsKt.lineSequence(crashRaw));
                    ArrayList toolLines = new ArrayList<>();
                    for (Object line : lines) {
                        // In kind 0, transform acts as a line predicate, and its result is cast to
                        // Boolean.
                        if ((Boolean) transform.invoke(line)) {
                            toolLines.add(line);
                        }
                    }
                    ArrayList pids = new ArrayList<>();
                    for (String line : (ArrayList<String>) toolLines) {
                        // Lines from which no pid can be taken are left out of the pid list.
                        String pid = MainActivity.pidOf(line);
                        if (pid != null) {
                            pids.add(pid);
                        }
                    }
                    // Duplicates collapse in the set. If one accepted line came from pid 1234,
                    // every line from pid 1234 is kept, while lines with no pid never match
                    // because null was never added.
                    Collection pidSet = CollectionsKt.toSet(pids);
                    ArrayList filtered = new ArrayList<>();
                    for (Object line : lines) {
                        if (pidSet.contains(MainActivity.pidOf((String) line))) {
                            filtered.add(line);
                        }
                    }
                    String joined = String.join("\n", filtered);
                    // A result that is all whitespace leaves crashLogs null, which the display
                    // stage treats the same as no crash log.
                    if (!StringsKt.isBlank(joined)) {
                        crashLogs = joined;
                    }
                }
                // The log text is produced here on the collecting thread, before anything is
                // posted.
                String log = (String) ((Function0<?>) bufferProvider).invoke();
                Function0<?> condition = this.condition;
                View content = this.view;
                String prefix = this.prefix;
                // The values land in kind 1 fields in new places: crashLogs becomes message, the
                // fallback Function1 becomes transform, this.message becomes prefix, log becomes
                // bufferProvider, and this.prefix becomes fallback.
                activity.runOnUiThread(new CrashReportTask(condition, hasError, crashLogs, activity, (Function1) fallback, content, this.message, log, transform, prefix));
                return;
            }
            default: {
                // The condition is checked again on the UI thread because state may have changed
                // while the logs were being collected.
                if ((Boolean) this.condition.invoke()) {
                    boolean hasError = this.hasError;
                    String message = this.message;
                    // When there was an error but no crash lines survived, the tool is reloaded
                    // instead of showing details.
                    if (hasError && message == null) {
                        this.activity.loadTool(null);
                    } else {
                        View content = this.view;
                        if (message != null) {
                            // A null result from transform leaves the current message text
                            // untouched.
                            String text = (String) this.transform.invoke(message);
                            if (text != null) {
                                ((TextView) content.findViewById(R.id.tool_error_message)).setText(text);
                            }
                        }
                        TextView tv = (TextView) content.findViewById(R.id.tool_error_details);
                        String buffer = (String) bufferProvider;
                        String crash = buffer == null ? "" : buffer;
                        // Example: with prefix "P", a log of "L" and crash lines "C", the details
                        // read "PL\nAndroid crash buffer:\nC"; with no crash lines, the fallback
                        // string takes C's place.
                        String head = message == null ? (String) fallback : message;
                        tv.setText(this.prefix + crash + "\nAndroid crash buffer:\n" + head);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        }
    }
}
