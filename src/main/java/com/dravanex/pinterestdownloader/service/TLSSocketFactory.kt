/*
 * Wraps a platform SSLSocketFactory that uses the default trust store, and limits every socket it
 * creates to TLS 1.1 and 1.2. Each of the five createSocket overloads delegates first and then
 * passes the socket through enableTLS. The cipher-suite getters forward without change. The X509
 * trust manager found at construction stays in a public field for callers that need it beside the
 * factory.
 */
package com.dravanex.pinterestdownloader.service

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts the platform's default trust store and enables TLS 1.1 and 1.2 on every socket it makes.
 */
class TLSSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class, KeyStoreException::class)
constructor() : SSLSocketFactory() {
    var trustManager: X509TrustManager? = null
    private val delegate: SSLSocketFactory

    init {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        // The field stays null when no X509TrustManager is among the managers, because firstOrNull
        // returns null there instead of throwing.
        trustManager = trustManagerFactory.trustManagers.firstOrNull { it is X509TrustManager } as X509TrustManager?
        val context = SSLContext.getInstance("TLS")
        // With no key managers, sockets present no client certificate, and the null random source
        // selects the default one.
        context.init(null, trustManagerFactory.trustManagers, null)
        delegate = context.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTLS(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // The assignment replaces the whole enabled list, so only these two versions stay on.
            // Sockets that are not SSL pass through unchanged.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }
}
