package app.diagnostics;

import android.view.View;

import app.collect.TextPattern;

import com.telbeno.mbwarband.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final MainActivity activity;

    public ClickHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TextPattern pattern = MainActivity.whitespaceRegex;
        // Every click recreates the tool WebView, passing null.
        activity.createToolWebView(null);
    }
}
