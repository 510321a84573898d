package app.session.bridge

import android.webkit.WebView

/** A report from the page session of [view]; its bytes are stored by BackgroundTask kind 3. */
class ReportBridge(val view: WebView)
