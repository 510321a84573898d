package app.diagnostics

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.launch.LaunchGate
import app.session.bridge.ServedSetVerifier
import app.session.bridge.TitleLogger
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.game.session.SessionNative
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

/**
 * WebViewClient for the activity's WebView. It keeps requests and navigation within the served
 * origin and serves that origin's bytes from SessionNative. It also updates activity state as
 * pages start and finish, reports main-frame load errors, and recovers when the renderer process
 * is lost. firstLoadFlag is a shared mutable flag, so the savedState restore runs on only one page
 * finish.
 */
class SessionWebViewClient(
    val activity: MainActivity,
    val pageState: LaunchGate,
    val firstLoadFlag: Ref.BooleanRef,
    val savedState: Bundle?
) : WebViewClient() {

    /**
     * Every request gets a response here, so the WebView never loads anything from the network on
     * its own. URLs outside the served origin get an empty 403, served paths with no bytes get an
     * empty 404, and all others get their bytes.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        val url = request.url

        // Block any request outside the served origin.
        if (url == null || !ServedSetVerifier.isServedUri(url)) {
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                HttpURLConnection.HTTP_FORBIDDEN,
                "Forbidden",
                ServedSetVerifier.buildHeaders(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }

        // Extract the relative path after /mfsess/
        val path = "/" + url.path.orEmpty().substringAfter("/mfsess/")
        // For example, the path "/mfsess/css/a.css" becomes "/css/a.css". If the path has no
        // "/mfsess/", substringAfter returns the whole path, so "/x" becomes "//x".
        val bytes = SessionNative.onHoverEvent(path)

        if (bytes == null) {
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                HttpURLConnection.HTTP_NOT_FOUND,
                "Not Found",
                ServedSetVerifier.buildHeaders(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }

        // The suffix checks are case-sensitive because ignoreCase is false, so "logo.PNG" falls
        // through to application/octet-stream.
        val mimeType = when {
            path.endsWith(".html", false) || path.endsWith(".htm", false) -> "text/html"
            path.endsWith(".js", false) || path.endsWith(".mjs", false) -> "application/javascript"
            path.endsWith(".css", false) -> "text/css"
            path.endsWith(".json", false) -> "application/json"
            path.endsWith(".svg", false) -> "image/svg+xml"
            path.endsWith(".png", false) -> "image/png"
            path.endsWith(".jpg", false) || path.endsWith(".jpeg", false) -> "image/jpeg"
            path.endsWith(".gif", false) -> "image/gif"
            path.endsWith(".webp", false) -> "image/webp"
            path.endsWith(".ico", false) -> "image/x-icon"
            path.endsWith(".woff2", false) -> "font/woff2"
            path.endsWith(".woff", false) -> "font/woff"
            path.endsWith(".ttf", false) -> "font/ttf"
            path.endsWith(".otf", false) -> "font/otf"
            else -> "application/octet-stream"
        }

        // This constructor leaves the charset null and uses the default 200 status.
        return WebResourceResponse(
            mimeType,
            null,
            bytes.inputStream(),
        )
    }

    /**
     * Returning false lets the WebView load the URL, and returning true cancels the load. The
     * checks run in order: bundled asset pages, then the served origin, then https and tg links
     * handed to another app; every other URL is dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        val urlStr = url.toString()

        // Allow navigation to pages bundled under file:///android_asset/webview/
        if (urlStr.startsWith("file:///android_asset/webview/", false)) {
            return false
        }

        // Allow navigation within the session origin
        if (ServedSetVerifier.isServedUri(url)) {
            return false
        }

        // Open https and tg links in an external app
        if (url.scheme == "https" || url.scheme == "tg") {
            // If starting the activity throws, for example because no app handles the link, the
            // error is swallowed and the navigation is still cancelled.
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE)
                )
            } catch (_: Throwable) {
            }
            return true
        }

        // Any other scheme, such as http, is blocked without opening anything.
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Callbacks from a WebView that is no longer the activity's current one are ignored.
        if (activity.webView !== view) return
        // pending is cleared while holding pageState's monitor.
        synchronized(pageState) {
            pageState.pending = null
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (activity.webView !== view) return
        activity.webReady = true
        view.evaluateJavascript("document.title", TitleLogger())
        // Restore state on first load
        if (firstLoadFlag.element) {
            // The flag is cleared before posting, so the restore task is queued only on the first
            // finished load.
            firstLoadFlag.element = false
            view.post(WebTask(activity, view, savedState, 4))
        }
        activity.updateBackCallback()
        // LoadingViewRemover runs once the WebView has drawn the content present at this point.
        // The nanoTime value is only the request id.
        view.postVisualStateCallback(
            System.nanoTime(),
            LoadingViewRemover(activity, view),
        )
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        if (activity.webView === view) activity.updateBackCallback()
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Only main-frame failures are reported; failed subresources are ignored.
        if (request.isForMainFrame) {
            val msg = "Main frame returned HTTP ${errorResponse.statusCode} " +
                "${errorResponse.reasonPhrase ?: ""}: ${request.url}"
            activity.root.post(WebTask(activity, view, msg, 2))
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            val msg = "Main frame load failed for ${request.url}: ${error.description} " +
                "(code ${error.errorCode})"
            activity.root.post(WebTask(activity, view, msg, 2))
        }
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // Returning true tells the system the app handled the loss, so the app process is not
        // killed, even for a stale view.
        if (activity.webView !== view) return true
        val url = view.url ?: "unknown"
        val crashed = detail.didCrash()
        Log.w(
            "ModTool",
            "WebView renderer gone: didCrash=$crashed, priority=${detail.rendererPriorityAtExit()}"
        )
        val webViewState = Bundle()
        // hasState is true when saveState returns a non-null result. An exception counts as no
        // saved state.
        val hasState = runCatching { view.saveState(webViewState) }.getOrNull() != null
        activity.releaseWebView(keepBridges = true)
        val now = SystemClock.elapsedRealtime()
        // If the last restart was at 100000 ms and now is 120000 ms, the gap of 20000 is under
        // 30000, so crash details are shown instead of a restart, and lastRendererRestart is left
        // unchanged.
        val isRapidRecrash = now - activity.lastRendererRestart < 30_000L
        if (isRapidRecrash) {
            val webViewLines = LogLineFilter(0)
            activity.showCrashDetails(
                "WebView renderer process terminated\n" +
                    "didCrash=$crashed\n" +
                    "url=$url\n",
                null,
                null,
                { webViewLines(it) as Boolean },
                false,
                LogLineFilter(1),
                NullLineHandler,
                NullCallable.INSTANCE,
                "(no crash of this process)",
            )
        } else {
            // Recording the restart time means a second loss within 30 seconds takes the
            // crash-details branch.
            activity.lastRendererRestart = now
            val restartState = Bundle()
            if (hasState) {
                // The saved WebView state goes under "tool.webview" only when saveState succeeded.
                restartState.putBundle("tool.webview", webViewState)
            }
            activity.savedState = restartState
            // PickerTask is queued after activity.savedState is set to the restart bundle.
            activity.root.post(PickerTask(activity, 5))
        }
        return true
    }
}
