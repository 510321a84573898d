package session

import android.webkit.WebView

/** Registered on the tool page [view] as "__mfsess" once the served set verifies. */
class SessionBridge(val view: WebView)
