/*
 * Times from just before the connection opens until the status arrives, with redirects not
 * followed and caches off, so a redirect's own response is what gets timed.
 */
package com.telbeno.mbwarband.game

// Measures the duration of one HTTP request to the URL; -1 when the request fails.
class PingTask(val url: String, val owner: ModuleManager) : java.util.concurrent.Callable<Pair<String, Int>> {
    override fun call(): Pair<String, Int> {
        var ms = -1
        try {
            val started = android.os.SystemClock.elapsedRealtime()
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            try {
                // Reading responseCode sends the request and waits for the status; the body is
                // never read.
                connection.responseCode
                val finished = android.os.SystemClock.elapsedRealtime()
                ms = (finished - started).toInt()
            } finally {
                connection.disconnect()
            }
        } catch (ignored: Throwable) {
            ms = -1
        }
        return url to ms
    }
}
