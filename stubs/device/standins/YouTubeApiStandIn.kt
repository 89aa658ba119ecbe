// Stand-in for the used part of Google's YouTube Data API, which can't be had here: an HTTP server
// on 127.0.0.1 that keeps channels, one live stream, broadcasts, thumbnails and live chat in
// memory and answers from that state; the stream's ingestion address is a TCP listener of its own.
// YouTubeApi.baseUrl points the app at it. A missing or wrong bearer token gets 401. Test scope.
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.Instant
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class YouTubeApiStandIn(val token: String = "ya29.stand-in-token") : AutoCloseable {

    class Broadcast(
        val id: String,
        var title: String,
        var description: String,
        var privacy: String,
        var status: String,
        val liveChatId: String,
        var boundStreamId: String? = null,
    )

    class Chat(val id: String, val author: String, val text: String, val published: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ingest = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
    private val ingestClients = mutableListOf<Socket>()
    private var nextId = 1

    /** Channels of the signed-in account: id to (title, managed brand channel or own). */
    val channels = linkedMapOf("UC-own" to ("Evro Channel" to false), "UC-brand" to ("Evro Brand" to true))
    val streamId = "stream-1"
    val streamKey = "abcd-efgh-ijkl"
    val broadcasts = mutableListOf<Broadcast>()
    val thumbnails = mutableMapOf<String, ByteArray>()
    val chats = mutableMapOf<String, MutableList<Chat>>()
    /** While true, liveBroadcasts.insert is refused as when the quota is used up. */
    var refuseInserts = false

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val ingestionAddress: String get() = "rtmp://127.0.0.1:${ingest.localPort}/live2"
    val ingestConnections: Int get() = synchronized(ingestClients) { ingestClients.size }

    init {
        thread(isDaemon = true, name = "ingest") {
            while (!ingest.isClosed) {
                runCatching { ingest.accept() }.onSuccess { synchronized(ingestClients) { ingestClients += it } }
            }
        }
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, error(500, "${it.message}")) } }
        server.start()
    }

    fun addBroadcast(title: String, status: String): Broadcast = synchronized(this) {
        val n = nextId++
        Broadcast("bc-$n", title, "", "public", status, "chat-$n").also { broadcasts += it }
    }

    fun addChatMessage(liveChatId: String, author: String, text: String) = synchronized(this) {
        val list = chats.getOrPut(liveChatId) { mutableListOf() }
        list += Chat("msg-${list.size + 1}", author, text, Instant.now().toString())
    }

    fun broadcast(id: String): Broadcast? = synchronized(this) { broadcasts.firstOrNull { it.id == id } }

    override fun close() {
        server.stop(0)
        ingest.close()
        synchronized(ingestClients) { ingestClients.forEach { runCatching { it.close() } } }
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(ex, 401, error(401, "Invalid Credentials"))
        }
        // Only the query parameters each route reads are used. part is never required or honoured,
        // so every resource comes back with all its parts. GET liveBroadcasts ignores id,
        // broadcastStatus and paging and lists every broadcast, where the YouTube API requires
        // part and filters by those.
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val route = ex.requestMethod + " " + ex.requestURI.path
        synchronized(this) {
            val (code, json) = when (route) {
                "GET /youtube/v3/channels" -> 200 to items(channels.filter { (_, c) ->
                    if (q["managedByMe"] == "true") c.second else q["mine"] == "true" && !c.second
                }.map { (id, c) -> channelJson(id, c.first) })
                "GET /youtube/v3/liveStreams" -> 200 to items(listOf(JSONObject().put("id", streamId).put("cdn",
                    JSONObject().put("ingestionInfo", JSONObject()
                        .put("ingestionAddress", ingestionAddress).put("streamName", streamKey)))))
                "GET /youtube/v3/liveBroadcasts" -> 200 to items(broadcasts.map(::broadcastJson))
                "POST /youtube/v3/liveBroadcasts" -> insert(JSONObject(String(body)))
                "PUT /youtube/v3/liveBroadcasts" -> update(JSONObject(String(body)))
                "POST /youtube/v3/liveBroadcasts/bind" -> withBroadcast(q["id"]) { b ->
                    if (q["streamId"] != streamId) 404 to error(404, "Stream not found")
                    else { b.boundStreamId = streamId; if (b.status == "created") b.status = "ready"; 200 to broadcastJson(b) }
                }
                "POST /youtube/v3/liveBroadcasts/transition" -> withBroadcast(q["id"]) { b -> transition(b, q["broadcastStatus"]) }
                "POST /upload/youtube/v3/thumbnails/set" -> withBroadcast(q["videoId"]) { b ->
                    thumbnails[b.id] = body
                    200 to JSONObject().put("items", JSONArray().put(JSONObject().put("default", JSONObject().put("url", "thumb://${b.id}"))))
                }
                "GET /youtube/v3/liveChat/messages" -> chatPage(q["liveChatId"], q["pageToken"]?.toIntOrNull() ?: 0)
                else -> 404 to error(404, "No such endpoint: $route")
            }
            reply(ex, code, json)
        }
    }

    private fun insert(req: JSONObject): Pair<Int, JSONObject> {
        if (refuseInserts) return 403 to error(403, "quotaExceeded")
        val snippet = req.optJSONObject("snippet") ?: return 400 to error(400, "snippet required")
        val b = addBroadcast(snippet.optString("title"), "created")
        b.description = snippet.optString("description")
        b.privacy = req.optJSONObject("status")?.optString("privacyStatus") ?: "private"
        return 200 to broadcastJson(b)
    }

    private fun update(req: JSONObject): Pair<Int, JSONObject> = withBroadcast(req.optString("id")) { b ->
        val snippet = req.optJSONObject("snippet") ?: return@withBroadcast 400 to error(400, "snippet required")
        b.title = snippet.optString("title")
        b.description = snippet.optString("description")
        200 to broadcastJson(b)
    }

    private fun transition(b: Broadcast, to: String?): Pair<Int, JSONObject> {
        val allowed = when (to) {
            "testing" -> b.status == "ready"
            "live" -> b.status == "ready" || b.status == "testing"
            "complete" -> b.status == "live" || b.status == "testing"
            else -> false
        }
        // Only a bound stream is checked. The YouTube API also refuses testing and live while the
        // bound stream sends no video, and it passes through testStarting and liveStarting; here
        // the status changes at once.
        if (!allowed || b.boundStreamId == null) return 403 to error(403, "invalidTransition")
        b.status = to!!
        return 200 to broadcastJson(b)
    }

    private fun chatPage(chatId: String?, from: Int): Pair<Int, JSONObject> {
        if (chatId == null || broadcasts.none { it.liveChatId == chatId }) return 404 to error(404, "liveChatNotFound")
        val all = chats[chatId].orEmpty()
        val page = all.drop(from).map {
            JSONObject().put("id", it.id)
                .put("snippet", JSONObject().put("displayMessage", it.text).put("publishedAt", it.published))
                .put("authorDetails", JSONObject().put("displayName", it.author).put("profileImageUrl", ""))
        }
        // The page token is the count of messages so far, an integer, where the YouTube API hands
        // out opaque tokens.
        return 200 to items(page).put("nextPageToken", all.size.toString()).put("pollingIntervalMillis", 1000)
    }

    private fun withBroadcast(id: String?, block: (Broadcast) -> Pair<Int, JSONObject>): Pair<Int, JSONObject> =
        broadcasts.firstOrNull { it.id == id }?.let(block) ?: (404 to error(404, "liveBroadcastNotFound"))

    /**
     * scheduledStartTime is a fixed value, not the one sent to insert.
     */
    private fun broadcastJson(b: Broadcast) = JSONObject().put("id", b.id)
        .put("snippet", JSONObject().put("title", b.title).put("description", b.description)
            .put("scheduledStartTime", "2026-01-01T00:00:00Z"))
        .put("status", JSONObject().put("lifeCycleStatus", b.status).put("privacyStatus", b.privacy))
        .put("contentDetails", JSONObject().put("liveChatId", b.liveChatId).put("boundStreamId", b.boundStreamId ?: ""))

    private fun channelJson(id: String, title: String) = JSONObject().put("id", id).put("snippet", JSONObject()
        .put("title", title).put("thumbnails", JSONObject().put("default", JSONObject().put("url", "avatar://$id"))))

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))

    /**
     * Error bodies carry only code and message, without the errors array with a reason that the
     * YouTube API adds.
     */
    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
