// Stand-in for the news platform server (config, sections, articles, search, bookmarks, users, push topics):
// a small HTTP server on 127.0.0.1 serving JSON from stubs/data/news and keeping what clients send in memory.
// Routes: ROUTES below; the service key/secret come as HTTP basic auth, user calls carry header X-Auth-Token.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID

class NewsServer private constructor(private val http: HttpServer, private val dataDir: File) {

    private class Fail(val status: Int, message: String) : Exception(message)

    val baseUrl = "http://127.0.0.1:${http.address.port}/"

    private val assets: Map<String, JsonObject> =
        readJson("assets.json").asJsonArray.map { it.asJsonObject }.associateBy { it.str("id") }
    private val topics = readJson("topics.json").asJsonArray.map { it.asJsonObject }
    private val users = readJson("users.json").asJsonArray.map { it.asJsonObject }.associateBy { it.str("username") }
    private val userTokens = mutableMapOf<String, JsonObject>()
    private val bookmarks = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    private val pushTokens = mutableMapOf<String, LinkedHashSet<String>>()

    fun stop() = http.stop(0)

    private fun readText(file: File) = file.readText().replace("{{BASE}}", baseUrl)

    private fun readJson(name: String) = JsonParser.parseString(readText(File(dataDir, name)))

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (!path.startsWith("/tncms/")) {
                serveStatic(ex, path)
                return
            }
            if (ex.requestHeaders.getFirst("Authorization") != "Basic $serviceAuth") {
                throw Fail(401, "Wrong service key or secret")
            }
            val route = path.removePrefix(API).trimEnd('/')
            val method = ROUTES[route] ?: throw Fail(404, "Unknown path $path")
            val post = ex.requestMethod == "POST"
            if (ex.requestMethod !in method.split(',')) throw Fail(405, "Use $method for $path")
            val query = parseQuery(ex.requestURI.rawQuery)
            val body = if (post) parseBody(ex) else JsonObject()
            send(ex, 200, answer(route, post, query, body, ex.requestHeaders.getFirst("X-Auth-Token")))
        } catch (f: Fail) {
            send(ex, f.status, gson.toJson(JsonObject().apply { addProperty("error", f.message) }))
        } catch (e: Exception) {
            send(ex, 500, gson.toJson(JsonObject().apply { addProperty("error", e.toString()) }))
        }
    }

    private fun answer(
        route: String, post: Boolean, query: Map<String, String>, body: JsonObject, token: String?
    ): String {
        val result: JsonElement = when (route) {
            "/app/config" -> return profileConfig(query.need("id"), query["version"])
            "/app/section" -> return dataFile("sections/${safeName(query.need("id"))}.json")
            "/app/feed" -> page(newest(assets.values.filter { it.has(query.need("section"), "sectionTags") }), query)
            "/content/asset" -> article(asset(query.need("id")))
            "/search/related" -> related(query)
            "/search" -> search(query)
            "/user/login" -> {
                val user = users[body.need("username")]
                if (user == null || user.str("password") != body.need("password")) {
                    throw Fail(401, "Wrong user name or password")
                }
                UUID.randomUUID().toString().also { userTokens[it] = user }.let { profile(user, it) }
            }
            "/user/verify" -> profile(user(token), token.orEmpty())
            "/user/screenname" -> {
                val name = body.need("screenName")
                user(token).addProperty("screenName", name)
                JsonObject().apply { addProperty("screenName", name) }
            }
            "/user/password" -> {
                val user = user(token)
                if (user.str("password") != body.str("currentPassword")) throw Fail(403, "Current password is wrong")
                user.addProperty("password", body.need("newPassword"))
                ok()
            }
            "/user/bookmarks" -> {
                val saved = bookmarks.getOrPut(user(token).str("username")) { LinkedHashMap() }
                if (post) {
                    saved[body.need("id")] = body.deepCopy().apply { addProperty("synced", true) }
                    ok()
                } else {
                    val listId = query.need("list")
                    JsonArray().apply { saved.values.filter { listId(it) == listId }.forEach(::add) }
                }
            }
            "/user/bookmarks/lists" -> JsonArray().apply {
                bookmarks[user(token).str("username")].orEmpty().values.map(::listId).distinct().forEach(::add)
            }
            "/push/register" -> {
                pushTokens.getOrPut(body.need("token")) { LinkedHashSet() }
                ok()
            }
            "/push/update" -> {
                val topicIds = pushTokens.remove(body.need("oldToken")) ?: throw Fail(404, "Unknown token")
                pushTokens.getOrPut(body.need("token")) { LinkedHashSet() }.addAll(topicIds)
                ok()
            }
            "/push/topics" -> {
                val topicIds = pushTokens[query.need("token")] ?: throw Fail(404, "Unknown token")
                JsonArray().apply { topics.filter { it.str("id") in topicIds }.forEach(::add) }
            }
            "/push/subscribe", "/push/unsubscribe" -> {
                val topicIds = pushTokens[body.need("token")] ?: throw Fail(404, "Unknown token")
                val topicId = body.need("topicId")
                if (topics.none { it.str("id") == topicId }) throw Fail(404, "Unknown topic $topicId")
                if (route == "/push/subscribe") topicIds.add(topicId) else topicIds.remove(topicId)
                ok()
            }
            else -> throw Fail(404, "Unknown path $route")
        }
        return gson.toJson(result)
    }

    private fun listId(bookmark: JsonObject) = bookmark.str("contentType").ifEmpty { "other" }

    private fun profileConfig(id: String, version: String?): String {
        val name = safeName(id)
        val versioned = version?.let { File(dataDir, "config/$name-v${safeName(it)}.json") }
        return if (versioned != null && versioned.isFile) readText(versioned) else dataFile("config/$name.json")
    }

    private fun dataFile(name: String): String {
        val file = File(dataDir, name)
        if (!file.isFile) throw Fail(404, "No such item: $name")
        return readText(file)
    }

    private fun asset(id: String) = assets[id] ?: throw Fail(404, "Unknown asset $id")

    private fun user(token: String?) = userTokens[token ?: ""] ?: throw Fail(401, "Not signed in or token expired")

    private fun profile(user: JsonObject, token: String) = JsonObject().apply {
        addProperty("authToken", token)
        addProperty("screenName", user.str("screenName"))
        addProperty("userId", user.str("userId"))
    }

    /** The asset as an Article: every field the model reads is present, the data-only "members" is left out. */
    private fun article(asset: JsonObject): JsonObject = asset.deepCopy().apply {
        remove("members")
        fill(ARTICLE_STRINGS, ARTICLE_LISTS, ARTICLE_FLAGS)
        if (get("presentation").asString.isEmpty()) addProperty("presentation", "none")
        getAsJsonArray("contentAsList").forEach { it.asJsonObject.fill(ITEM_STRINGS, ITEM_LISTS, ITEM_FLAGS) }
    }

    private fun searchItem(asset: JsonObject) = JsonObject().apply {
        listOf("id", "title", "type", "startTime", "url", "summary", "updateTime", "resourceUrl").forEach {
            addProperty(it, asset.str(it))
        }
        addProperty("previewUrl", asset.str("previewImage"))
    }

    private fun page(items: List<JsonObject>, query: Map<String, String>): JsonObject {
        val offset = query.number("offset", 0)
        val limit = query.number("limit", 20).coerceAtMost(100)
        return JsonObject().apply {
            addProperty("total", items.size)
            add("items", JsonArray().apply { items.drop(offset).take(limit).forEach { add(searchItem(it)) } })
        }
    }

    private fun newest(items: Collection<JsonObject>) = items.sortedByDescending { it.str("startTime") }

    private fun related(query: Map<String, String>): JsonObject {
        val id = query["id"].orEmpty()
        val tags = words(query["tags"])
        return when {
            tags.isNotEmpty() -> page(newest(assets.values.filter { a ->
                a.str("id") != id && tags.any { a.has(it, "sectionTags") }
            }), query)
            id.isNotEmpty() -> page(asset(id).getAsJsonArray("members")?.map { asset(it.asString) }.orEmpty(), query)
            else -> throw Fail(400, "Give tags or id")
        }
    }

    private fun search(query: Map<String, String>): JsonObject {
        val words = words(query["q"])
        val excluded = words(query["exclude"])
        val type = query["type"].orEmpty()
        val from = query["start_date"]?.takeIf { it.isNotEmpty() }?.let(::day)
        val until = query["end_date"]?.takeIf { it.isNotEmpty() }?.let { day(it).plusSeconds(86400) }
        val hits = assets.values.mapNotNull { asset ->
            val text = (asset.str("title") + " " + asset.str("summary")).lowercase()
            val time = Instant.parse(asset.str("startTime"))
            val matches = (type.isEmpty() || asset.str("type") == type) &&
                words.all { it in text } && excluded.none { it in text } &&
                (from == null || !time.isBefore(from)) && (until == null || time.isBefore(until))
            if (matches) asset to words.sumOf { text.split(it).size - 1 } else null
        }
        val newestFirst = hits.sortedByDescending { it.first.str("startTime") }
        val sorted = when (query["sort"].orEmpty().ifEmpty { "relevance" }) {
            "relevance" -> newestFirst.sortedByDescending { it.second }
            "newest" -> newestFirst
            "oldest" -> newestFirst.reversed()
            else -> throw Fail(400, "Unknown sort ${query["sort"]}")
        }
        return page(sorted.map { it.first }, query)
    }

    private fun day(text: String) = try {
        LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant()
    } catch (e: Exception) {
        throw Fail(400, "Bad date $text, use yyyy-MM-dd")
    }

    private fun serveStatic(ex: HttpExchange, path: String) {
        val name = path.substringAfterLast('/')
        val bytes = when {
            path.startsWith("/media/") && name.endsWith(".wav") -> NewsMedia.wav()
            path.startsWith("/media/") && name.endsWith(".png") -> NewsMedia.png(name)
            else -> {
                val root = File(dataDir, "static").canonicalFile
                val file = File(root, path).canonicalFile
                if (!file.toPath().startsWith(root.toPath()) || !file.isFile) throw Fail(404, "No such file $path")
                if (name.endsWith(".json")) readText(file).toByteArray() else file.readBytes()
            }
        }
        val type = when (name.substringAfterLast('.')) {
            "wav" -> "audio/wav"
            "png" -> "image/png"
            "json" -> "application/json; charset=utf-8"
            else -> "application/octet-stream"
        }
        send(ex, 200, bytes, type)
    }

    private fun send(ex: HttpExchange, status: Int, json: String) =
        send(ex, status, json.toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val SERVICE_KEY = "DEMOKEY"
        const val SERVICE_SECRET = "DEMOSECRET"
        const val PROFILE_ID = "demo"
        private const val API = "/tncms/webservice/v1"
        private val gson = GsonBuilder().disableHtmlEscaping().create()
        private val serviceAuth = Base64.getEncoder().encodeToString("$SERVICE_KEY:$SERVICE_SECRET".toByteArray())
        private val ROUTES = mapOf(
            "/app/config" to "GET", "/app/section" to "GET", "/app/feed" to "GET", "/content/asset" to "GET",
            "/search" to "GET", "/search/related" to "GET", "/user/login" to "POST", "/user/verify" to "GET",
            "/user/screenname" to "POST", "/user/password" to "POST", "/user/bookmarks" to "GET,POST",
            "/user/bookmarks/lists" to "GET",
            "/push/register" to "POST", "/push/update" to "POST", "/push/topics" to "GET",
            "/push/subscribe" to "POST", "/push/unsubscribe" to "POST"
        )
        private val ARTICLE_STRINGS = listOf(
            "id", "type", "title", "byline", "summary", "url", "startTime", "updateTime", "previewImage",
            "resourceUrl", "presentation", "contentAsString"
        )
        private val ARTICLE_LISTS = listOf("sectionTags", "authors", "children", "contentAsList")
        private val ARTICLE_FLAGS = listOf("isMixedMode", "isImageCollection", "hideDetails", "hideHeadlines")
        private val ITEM_STRINGS = listOf(
            "assetType", "type", "propertiesType", "title", "html", "content", "assetId", "resourceUrl", "format",
            "presentation", "firstAssetUrl", "subtype", "remoteVideoId", "relatedType"
        )
        private val ITEM_LISTS = listOf("children", "items")
        private val ITEM_FLAGS = listOf("hideDetails", "hideHeadlines")

        /** Starts the server on 127.0.0.1 (port 0 picks a free one), serving the data in [dataDir]. */
        fun start(port: Int = 0, dataDir: File = File("stubs/data/news")): NewsServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = NewsServer(http, dataDir)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/data/news"))
            println("News server at ${server.baseUrl} (profile $PROFILE_ID, key $SERVICE_KEY, secret $SERVICE_SECRET)")
        }

        private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

        private fun JsonObject.need(name: String): String =
            str(name).ifBlank { throw Fail(400, "Missing $name") }

        private fun JsonObject.has(value: String, listName: String) =
            getAsJsonArray(listName)?.any { it.asString == value } ?: false

        private fun JsonObject.fill(strings: List<String>, lists: List<String>, flags: List<String>) {
            fun missing(name: String) = get(name) == null || get(name).isJsonNull
            strings.filter(::missing).forEach { addProperty(it, "") }
            lists.filter(::missing).forEach { add(it, JsonArray()) }
            flags.filter(::missing).forEach { add(it, JsonPrimitive(false)) }
        }

        private fun Map<String, String>.need(name: String) =
            get(name).orEmpty().ifBlank { throw Fail(400, "Missing $name") }

        private fun Map<String, String>.number(name: String, default: Int): Int {
            val text = get(name).orEmpty().ifEmpty { return default }
            return text.toIntOrNull()?.takeIf { it >= 0 } ?: throw Fail(400, "Bad $name $text")
        }

        private fun ok() = JsonObject().apply { addProperty("ok", true) }

        private fun words(text: String?) =
            text.orEmpty().lowercase().split(' ', ',').filter { it.isNotBlank() }

        private fun safeName(name: String) =
            name.also { if (!it.matches(Regex("[A-Za-z0-9_.-]+")) || it.contains("..")) throw Fail(400, "Bad id $it") }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (name, value) = it.substringBefore('=') to it.substringAfter('=', "")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

        private fun parseBody(ex: HttpExchange): JsonObject {
            val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            return try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                throw Fail(400, "Body must be a JSON object")
            }
        }
    }
}
