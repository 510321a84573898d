/*
 * Wraps a TLS socket factory so that the TCP connection goes to the requested address while the
 * delegate is handed one fixed host name, and adds a URL helper that opens an HTTP connection with
 * connect and read timeouts.
 */
package com.telbeno.mbwarband.game

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

// Every TLS socket is opened for the fixed host name, whatever host was asked for.
class HostPinnedSocketFactory(val delegate: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Passed as the host to every layered delegate call, so the TLS layer sees this name while the
     * TCP peer stays the caller's address.
     */
    val pinnedHost: String = "pinned-host.example"

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    /**
     * Every other overload funnels into this one, and the delegate wraps the already connected
     * socket.
     */
    override fun createSocket(socket: Socket, ignored: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(socket, pinnedHost, port, autoClose)
    /**
     * Connects a plain TCP socket to address first, then layers TLS on it; with autoClose true,
     * closing the TLS socket also closes that plain socket.
     */
    override fun createSocket(address: String, port: Int): Socket = createSocket(Socket(address, port), pinnedHost, port, true)
    override fun createSocket(
        address: String,
        port: Int,
        local: InetAddress,
        localPort: Int,
    ): Socket = createSocket(Socket(address, port, local, localPort), pinnedHost, port, true)
    override fun createSocket(address: InetAddress, port: Int): Socket = createSocket(Socket(address, port), pinnedHost, port, true)
    override fun createSocket(
        address: InetAddress,
        port: Int,
        local: InetAddress,
        localPort: Int,
    ): Socket = createSocket(Socket(address, port, local, localPort), pinnedHost, port, true)
}

/** Opens an HTTP(S) connection with both timeouts set. */
internal fun java.net.URL.openConnection(timeoutMs: Int, allowInsecureTls: Boolean): java.net.HttpURLConnection {
    // The no-argument call resolves to URL's own member, because members take precedence over this
    // extension; the cast throws ClassCastException for URLs that do not give an HTTP connection.
    val connection = openConnection() as java.net.HttpURLConnection
    // Per HttpURLConnection, a timeout of 0 means wait indefinitely and a negative one throws
    // IllegalArgumentException.
    connection.connectTimeout = timeoutMs
    connection.readTimeout = timeoutMs
    return connection
}
