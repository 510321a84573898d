/*
 * A Function0 callback that posts a PickerTask to the activity's UI thread, whatever thread
 * invokes it, and returns Unit. This class's kind maps to a different PickerTask kind: 0 gives 0,
 * 1 gives 2, 2 gives 3 and 3 gives 4, so the numbers are not interchangeable.
 */
package app.diagnostics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.telbeno.mbwarband.MainActivity;

public final class UiThreadTask implements Function0<Unit> {
    public final MainActivity activity;
    public final int kind;

    public UiThreadTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.runOnUiThread(new PickerTask(activity, 0));
                return unit;
            }
            case 1: {
                activity.runOnUiThread(new PickerTask(activity, 2));
                return unit;
            }
            case 2: {
                activity.runOnUiThread(new PickerTask(activity, 3));
                return unit;
            }
            case 3: {
                activity.runOnUiThread(new PickerTask(activity, 4));
                return unit;
            }
            // Any kind outside 0 to 3 lands here and produces PickerTask kind 1.
            default: {
                activity.runOnUiThread(new PickerTask(activity, 1));
                return unit;
            }
        }
    }
}
