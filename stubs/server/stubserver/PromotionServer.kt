// Stand-in for the promotion server (IPromotionApi's paths): a small HTTP server on 127.0.0.1 serving the prompt
// paths of stubs/data/promotion/paths.json on /ping (with ETag / If-None-Match), answering holdout per path from
// that file, and keeping every call it receives (impression, goal, dismiss, goal reset, push token...) in memory.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class PromotionServer private constructor(private val http: HttpServer, data: JsonObject) {

    /** One request as received: header names lower-cased, query decoded, body as sent. */
    data class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    val calls: MutableList<Call> = CopyOnWriteArrayList()

    private val appId = data["app_id"].asString
    private val ping = Gson().toJson(JsonObject().apply { add("paths", data["paths"]) })
    private val eTag = "\"" + MessageDigest.getInstance("SHA-256").digest(ping.toByteArray())
        .take(8).joinToString("") { "%02x".format(it) } + "\""
    private val pathIds = data["paths"].asJsonArray.map { it.asJsonObject["id"].asString }.toSet()
    private val holdout = data["holdout"].asJsonArray.map { it.asString }.toSet()

    fun calls(path: String) = calls.filter { it.path == path }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val path = ex.requestURI.path
        calls.add(Call(ex.requestMethod, path, query, headers, ex.requestBody.readBytes().decodeToString()))
        val post = path == "/ingest/update_push_endpoint"
        val parts = path.split('/')
        when {
            ex.requestMethod != (if (post) "POST" else "GET") -> send(ex, 405, """{"error":"wrong method"}""")
            path == "/ping" && query["id"] != appId -> send(ex, 404, """{"error":"unknown app"}""")
            path == "/ping" && headers["if-none-match"] == eTag -> send(ex, 304, null)
            path == "/ping" -> send(ex, 200, ping)
            post || path == "/paths/goal_reset_all" -> send(ex, 200, "{}")
            parts.size == 4 && parts[1] == "paths" && parts[2] in pathIds && parts[3] == "holdout" ->
                send(ex, 200, """{"holdout":${parts[2] in holdout}}""")
            parts.size == 4 && parts[1] == "paths" && parts[2] in pathIds && parts[3] in EVENTS -> send(ex, 200, "{}")
            else -> send(ex, 404, """{"error":"unknown path $path"}""")
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: String?) {
        ex.responseHeaders.set("ETag", eTag)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        val bytes = json?.toByteArray()
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { out -> bytes?.let { out.write(it) } }
    }

    companion object {
        private val EVENTS = setOf("impression", "goal", "dismiss")

        /** Starts the server on 127.0.0.1 (port 0 picks a free one), serving [dataFile]. */
        fun start(port: Int = 0, dataFile: File = File("stubs/data/promotion/paths.json")): PromotionServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = PromotionServer(http, JsonParser.parseString(dataFile.readText()).asJsonObject)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8081, File(args.getOrNull(1) ?: "stubs/data/promotion/paths.json"))
            println("Promotion server at ${server.baseUrl} (app id ${server.appId})")
        }
    }
}
