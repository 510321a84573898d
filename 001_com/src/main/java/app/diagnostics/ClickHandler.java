package app.diagnostics;

import android.view.View;

import kotlin.text.Regex;

import com.telbeno.mbwarband.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final MainActivity activity;

    public ClickHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Regex pattern = MainActivity.WHITESPACE;
        // Every click recreates the tool WebView, passing null.
        activity.loadTool(null);
    }
}
