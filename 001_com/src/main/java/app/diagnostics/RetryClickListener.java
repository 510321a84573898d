/*
 * Click handler that reloads the tool through MainActivity.loadTool(null), the same call the crash
 * report makes.
 */
package app.diagnostics;

import android.view.View;

import com.telbeno.mbwarband.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.loadTool(null);
    }
}
