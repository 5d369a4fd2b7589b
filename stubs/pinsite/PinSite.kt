// Stand-in for the pin site and its media hosts, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that serves the pins its caller adds. For each pin it serves the pin page with its
// initial-state JSON, a short link (pin.it/CODE) that redirects to the page, and the media files.
// A pin it does not hold gets a page without initial-state. stubs/hosts points the host names at
// this machine; the certificate is made with keytool when the server starts, with a SAN for each
// name in that file, into the key store that javax.net.ssl.trustStore names.
package pinsite

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object PinSite {

    class Media(val key: String, val url: String, val width: Int, val height: Int)

    class Pin(
        val id: String,
        val shortCode: String,
        val title: String?,
        val description: String?,
        val link: String? = null,
        val trackedLink: String? = null,
        val videos: List<Media>? = null,
        val images: List<Media>? = null,
        val bytes: ByteArray = ByteArray(0)
    )

    private val pins = HashMap<String, Pin>()
    private val media = HashMap<String, ByteArray>()
    private var server: HttpsServer? = null

    @Synchronized
    fun add(pin: Pin) {
        start()
        pins[pin.id] = pin
        for (m in (pin.videos ?: emptyList()) + (pin.images ?: emptyList())) media[URL(m.url).path] = pin.bytes
    }

    // Made once, when the server first starts: the JVM keeps the trust store it has read.
    private val tls: SSLContext by lazy {
        val store = System.getProperty("javax.net.ssl.trustStore")
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
        val names = File(System.getProperty("jdk.net.hosts.file")).readLines()
            .filter { it.startsWith("127.") }.flatMap { it.split(" ").drop(1) }.filter { it != "localhost" }
        File(store).delete()
        val keytool = ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pinsite",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + names[0],
            "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
            "-keystore", store, "-storetype", "PKCS12", "-storepass", password
        ).inheritIO().start()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(store).use { keyStore.load(it, password.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password.toCharArray())
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
    }

    // While stopped, the site's hosts cannot be reached.
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(":")
        val shortLinked = pins.values.firstOrNull { host == "pin.it" && path == "/" + it.shortCode }
        when {
            shortLinked != null -> {
                exchange.responseHeaders.add("Location", "https://www.pinterest.com/pin/${shortLinked.id}/")
                exchange.sendResponseHeaders(302, -1)
            }
            path.startsWith("/pin/") -> {
                val pin = pins[path.removePrefix("/pin/").trimEnd('/')]
                val state = if (pin == null) "" else "<script id=\"initial-state\" type=\"application/json\">${state(pin)}</script>"
                send(exchange, "text/html", "<html><head>$state</head><body></body></html>".toByteArray())
            }
            // Every media file goes out as application/octet-stream, whereas a real media host
            // labels an mp4 as video/mp4.
            media.containsKey(path) -> send(exchange, "application/octet-stream", media[path]!!)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    // The shape that DownloadFragment.parseJson reads: resourceResponses[0].response.data
    private fun state(pin: Pin): String {
        val data = JSONObject()
            .put("title", pin.title ?: JSONObject.NULL)
            .put("description", pin.description ?: JSONObject.NULL)
            .put("link", pin.link ?: JSONObject.NULL)
            .put("tracked_link", pin.trackedLink ?: JSONObject.NULL)
            .put("videos", pin.videos?.let { JSONObject().put("video_list", sizes(it)) } ?: JSONObject.NULL)
            .put("images", pin.images?.let { sizes(it) } ?: JSONObject.NULL)
        val response = JSONObject().put("response", JSONObject().put("data", data))
        return JSONObject().put("resourceResponses", org.json.JSONArray().put(response)).toString()
    }

    private fun sizes(list: List<Media>): JSONObject {
        val sizes = JSONObject()
        for (m in list) sizes.put(m.key, JSONObject().put("url", m.url).put("width", m.width).put("height", m.height))
        return sizes
    }
}
