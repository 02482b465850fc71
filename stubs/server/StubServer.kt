// Stand-in for every server the app calls: the dispatch backend, the update server and the Mapbox
// web APIs, served over HTTPS on 127.0.0.1:443 under their real host names. Test-scope code that a
// test starts in-process (StubServer().start(), then stop()); a JVM reaches it with the settings
// for the files that StubFiles writes (paths under the project root):
//   -Djdk.net.hosts.file=target/stub/hosts
//   -Djavax.net.ssl.trustStore=target/stub/truststore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
package stubs.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubServer(
    private val address: String = System.getProperty("stubs.server.address", "127.0.0.1"),
    private val port: Int = 443,
    val files: StubFiles = StubFiles(),
    driversFile: File = File("stubs/server/drivers.json"),
    /** Session lifetime sent as expires_in; null sends none (the session then lasts while the stub runs). */
    sessionSeconds: Long? = 8 * 3600L
) : AutoCloseable {

    enum class Service { BACKEND, UPDATES, DIRECTIONS, STATIC_IMAGES }

    /** One request as the stub received it. */
    class Received(
        val host: String,
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, List<String>>,
        val body: String
    ) {
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

        /** The body as a JSON object, or null when it is none. */
        val json: JsonObject? get() = try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        }

        override fun toString() = "$method https://$host$path${query?.let { "?$it" } ?: ""} $body"
    }

    private class Reply(val status: Int, val contentType: String, val bytes: ByteArray) {
        constructor(status: Int, json: JsonElement) :
            this(status, "application/json; charset=utf-8", json.toString().toByteArray())
    }

    private val backend = DispatchBackend(driversFile, sessionSeconds)
    val updates = UpdateServer(File(files.dir, "apk"))

    /** Services in here answer 503, as if down behind a running proxy; stop() refuses connections. */
    val down: MutableSet<Service> = ConcurrentHashMap.newKeySet()

    private val received = CopyOnWriteArrayList<Received>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Every request so far, oldest first. */
    val requests: List<Received> get() = received.toList()

    fun clearRequests() = received.clear()

    /** Binds the port: one running stub per JVM, so stop the previous one first. */
    @Synchronized
    fun start(): StubServer {
        if (server != null) return this
        files.prepare(address, HOSTS)
        val tls = HttpsConfigurator(files.sslContext())
        val https = try {
            HttpsServer.create(InetSocketAddress(address, port), 0)
        } catch (e: BindException) {
            throw IllegalStateException("$address:$port is in use: is another stub still running? Stop it first.", e)
        }
        https.httpsConfigurator = tls
        val pool = Executors.newCachedThreadPool { task ->
            Thread(task, "stub-server").apply { isDaemon = true }
        }
        https.executor = pool
        https.createContext("/") { exchange -> handle(exchange) }
        https.start()
        server = https
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    override fun close() = stop()

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val uri = exchange.requestURI
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received += Received(host, exchange.requestMethod, uri.path, uri.rawQuery, copy(exchange.requestHeaders), body)
            val reply = try {
                route(host, exchange.requestMethod, uri.path, body, exchange.requestHeaders)
            } catch (e: Exception) {
                Reply(500, message("Interner Fehler: $e"))
            }
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun route(host: String, method: String, path: String, body: String, headers: Headers): Reply {
        val service = when {
            host in BACKEND_HOSTS && path.startsWith("/app-api/") -> Service.BACKEND
            host == UpdateServer.HOST && path.startsWith("/apk/") -> Service.UPDATES
            host == MapboxApi.HOST && path.startsWith("/directions/v5/") -> Service.DIRECTIONS
            host == MapboxApi.HOST && path.startsWith("/styles/v1/") -> Service.STATIC_IMAGES
            else -> return Reply(404, message("Not Found"))
        }
        if (service in down) return Reply(503, message("Service Unavailable"))
        return when (service) {
            Service.BACKEND -> {
                if (method != "POST") return Reply(405, message("Method Not Allowed"))
                val bearer = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                backend.handle(path.removePrefix("/app-api/"), body, bearer)
                    ?.let { Reply(200, it) } ?: Reply(404, message("Not Found"))
            }
            Service.UPDATES -> when (path) {
                "/apk/update.php" -> Reply(200, updates.info())
                else -> updates.apk(path.removePrefix("/apk/"))
                    ?.let { Reply(200, "application/vnd.android.package-archive", it) }
                    ?: Reply(404, message("Not Found"))
            }
            Service.DIRECTIONS -> MapboxApi.directions(path)?.let { Reply(200, it) }
                ?: Reply(422, buildJsonObject {
                    put("code", "InvalidInput")
                    put("message", "Coordinates must be lon,lat pairs separated by ';', at least two.")
                })
            Service.STATIC_IMAGES -> MapboxApi.staticImage(path)?.let { Reply(200, "image/png", it) }
                ?: Reply(422, message("Image size must be {1-1280}x{1-1280}, optionally @2x."))
        }
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private fun copy(headers: Headers): Map<String, List<String>> =
        headers.entries.associate { it.key to it.value.toList() }

    companion object {
        /** Every host name the app's code uses for the dispatch backend. */
        val BACKEND_HOSTS = listOf(
            "orders.dispatch.example",
            "auftrag.dispatch.example",
            "backend.example",
            "api.fahrdienst.example",
            "api.dispatch.example"
        )
        val HOSTS = BACKEND_HOSTS + UpdateServer.HOST + MapboxApi.HOST

        /**
         * `prepare [dir]` writes the hosts file and certificate (the build runs this before the
         * tests); no argument starts the stub until the process is ended.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.firstOrNull() == "prepare") {
                val files = args.getOrNull(1)?.let { StubFiles(File(it)) } ?: StubFiles()
                files.prepare(System.getProperty("stubs.server.address", "127.0.0.1"), HOSTS)
                println("Stub files in ${files.dir}")
                return
            }
            val stub = StubServer().start()
            println("Stub server for ${HOSTS.joinToString()}; files in ${stub.files.dir}")
            Thread.currentThread().join()
        }
    }
}
