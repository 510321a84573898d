/*
 * When the visual-state callback completes, removes the tool_loading view from the activity root,
 * but only if this WebView is still the activity's current one.
 */
package app.diagnostics

import android.view.View
import android.webkit.WebView

import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.m1p.R

class LoadingViewRemover(
    val activity: MainActivity,
    val webView: WebView,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        if (activity.webView == webView) activity.root.findViewById<View>(R.id.tool_loading)?.let(activity.root::removeView)
    }
}
