/*
 * Wraps the YouTube Data API over one shared OkHttp client: it lists channels, broadcasts and live
 * chat, and creates, binds, updates and transitions broadcasts. Every public method first asks the
 * auth manager for an access token, switches to Dispatchers.IO, and returns an empty list, null or
 * false when no token is available. Most calls go through execute, which returns parsed JSON or
 * null and clears the cached token on a 401. The thumbnail upload sends its own request instead.
 * createAndBindLive chains fetchDefaultLiveStream, the broadcast insert (or listBroadcasts as a
 * fallback) and the bind call, in that order.
 */
package com.evromex.app.youtube

import android.util.Log
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The auth manager is the only source of tokens, and execute also calls back into it to drop a
 * token the server rejected with 401.
 */
class YouTubeApi(private val auth: YouTubeAuthManager) {

    /**
     * Connect and read each time out after 15 seconds, and the write timeout keeps OkHttp's
     * default. execute and setThumbnail both send their requests through this client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Merges two channel queries into one map keyed by channel id, so a channel returned by both
     * appears once. mutableMapOf keeps insertion order, so the account's own channel comes first
     * and managed channels follow.
     */
    suspend fun listChannels(): List<YouTubeChannel> = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext emptyList()
        val channelsMap = mutableMapOf<String, YouTubeChannel>()

        // Step 1: Primary endpoint to retrieve standard personal channel for the signed-in account
        val urlMine = "$BASE/channels?part=snippet,contentDetails&mine=true&maxResults=50"
        val jsonMine = execute(urlMine, "GET", token, null)
        val itemsMine = jsonMine?.optJSONArray("items")
        // When the response or its items array is missing, the range is 0 until 0 and the loop
        // body never runs, so the `!!` is only reached on a non-null array.
        for (i in 0 until (itemsMine?.length() ?: 0)) {
            val obj = itemsMine!!.getJSONObject(i)
            val id = obj.optString("id")
            val snippet = obj.optJSONObject("snippet") ?: continue
            val title = snippet.optString("title")
            val thumb = snippet.optJSONObject("thumbnails")?.optJSONObject("default")?.optString("url")
            // Entries without an id or title are dropped, while a missing default thumbnail just
            // leaves thumb null.
            if (id.isNotEmpty() && title.isNotEmpty()) {
                channelsMap[id] = YouTubeChannel(id, title, thumb)
            }
        }

        // Step 2: Secondary endpoint to retrieve managed brand channels
        // Wrapped so that failures here do not abort the rest of the function
        try {
            val urlManaged = "$BASE/channels?part=snippet,contentDetails&managedByMe=true&maxResults=50"
            val jsonManaged = execute(urlManaged, "GET", token, null)
            val itemsManaged = jsonManaged?.optJSONArray("items")
            for (i in 0 until (itemsManaged?.length() ?: 0)) {
                val obj = itemsManaged!!.getJSONObject(i)
                val id = obj.optString("id")
                val snippet = obj.optJSONObject("snippet") ?: continue
                val title = snippet.optString("title")
                val thumb = snippet.optJSONObject("thumbnails")?.optJSONObject("default")?.optString("url")
                // The containsKey check keeps the step 1 entry when a channel is also listed as
                // managed, so its first-seen title and thumbnail win.
                if (id.isNotEmpty() && title.isNotEmpty() && !channelsMap.containsKey(id)) {
                    channelsMap[id] = YouTubeChannel(id, title, thumb)
                }
            }
        } catch (e: Throwable) {
            // Managed channels are optional; keep whatever was already collected
        }

        val resultList = channelsMap.values.toList()
        Log.i(TAG, "listChannels fetched ${resultList.size} YouTube channels for signed-in account")
        resultList
    }

    /**
     * Only the first channel in the response is used. The result is null when there is no token,
     * the request fails, the list is empty or that item has no snippet.
     */
    suspend fun fetchProfile(): UserProfile? = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext null
        val url = "$BASE/channels?part=snippet&mine=true"
        val json = execute(url, "GET", token, null) ?: return@withContext null
        val items = json.optJSONArray("items")
        if (items == null || items.length() == 0) return@withContext null
        val item = items.getJSONObject(0)
            .optJSONObject("snippet") ?: return@withContext null
        UserProfile(
            name = item.optString("title"),
            avatarUrl = item.optJSONObject("thumbnails")?.optJSONObject("default")?.optString("url"),
        )
    }

    /**
     * Returns the first stream, in response order, whose ingestionInfo carries a non-empty
     * streamName. It returns null when no stream does or the request fails.
     */
    suspend fun fetchDefaultLiveStream(): LiveStreamInfo? = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext null
        val url = "$BASE/liveStreams?part=snippet,cdn,status&mine=true&maxResults=50"
        val json = execute(url, "GET", token, null) ?: return@withContext null
        val items = json.optJSONArray("items") ?: return@withContext null
        if (items.length() == 0) return@withContext null

        // Iterate all available streams to find one with an existing stream key (streamName)
        for (i in 0 until items.length()) {
            val stream = items.getJSONObject(i)
            val streamId = stream.optString("id")
            val ingestion = stream.optJSONObject("cdn")?.optJSONObject("ingestionInfo")
            // optString already yields "" for a missing key, so the elvis fallback only applies
            // when the cdn or ingestionInfo object is absent.
            val ingestionAddress = ingestion?.optString("ingestionAddress") ?: ""
            val streamName = ingestion?.optString("streamName") ?: ""

            if (streamName.isNotEmpty()) {
                Log.i(TAG, "Fetched existing YouTube stream key (address: $ingestionAddress)")
                // The address and key are joined with a slash: address "A" and name "K" give
                // "A/K", and an empty address gives "/K".
                val fullUrl = "$ingestionAddress/$streamName"
                return@withContext LiveStreamInfo(streamId, fullUrl, streamName)
            }
        }

        null
    }

    /** Lists the signed-in user's broadcasts (up to 50). */
    suspend fun listBroadcasts(): List<Broadcast> = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext emptyList()
        val url = "$BASE/liveBroadcasts?part=snippet,contentDetails,status&mine=true&maxResults=50"
        val json = execute(url, "GET", token, null) ?: return@withContext emptyList()
        val items = json.optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Items without a snippet are skipped. A missing status object gives empty status
                // and privacy strings, and empty start times or chat ids become null.
                val snippet = item.optJSONObject("snippet") ?: continue
                val status = item.optJSONObject("status")
                val contentDetails = item.optJSONObject("contentDetails")
                add(
                    Broadcast(
                        id = item.optString("id"),
                        title = snippet.optString("title"),
                        status = status?.optString("lifeCycleStatus") ?: "",
                        privacy = status?.optString("privacyStatus") ?: "",
                        scheduledStartTime = snippet.optString("scheduledStartTime").takeIf { it.isNotEmpty() },
                        liveChatId = contentDetails?.optString("liveChatId")?.takeIf { it.isNotEmpty() },
                    )
                )
            }
        }
    }

    /**
     * Returns null before creating anything when there is no token or no stream with a key. After
     * that, a broadcast id is obtained by inserting a new broadcast or by reusing one, and it is
     * bound to the stream. The result is built even when the bind call fails.
     */
    suspend fun createAndBindLive(
        title: String,
        description: String,
        privacy: String,
    ): CreatedLive? = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext null
        val stream = fetchDefaultLiveStream() ?: return@withContext null

        val broadcastId: String
        // Stays null for a new broadcast unless the bind response supplies a chat id. A reused
        // broadcast seeds it from its listing.
        var liveChatId: String? = null

        // The scheduled start is the current local time with its UTC offset. Auto-start and
        // auto-stop are enabled, and the monitor stream is disabled.
        val broadcastJson = JSONObject()
            .put(
                "snippet", JSONObject()
                    .put("title", title)
                    .put("description", description)
                    .put("scheduledStartTime", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            )
            .put(
                "contentDetails", JSONObject()
                    .put("enableAutoStart", true)
                    .put("enableAutoStop", true)
                    .put("enableDvr", true)
                    .put("enableEmbed", true)
                    .put("monitorStream", JSONObject().put("enableMonitorStream", false))
            )
            .put("status", JSONObject().put("privacyStatus", privacy).put("selfDeclaredMadeForKids", false))

        val created = execute("$BASE/liveBroadcasts?part=snippet,contentDetails,status", "POST", token, broadcastJson.toString())

        // Insert counts as successful only when the response holds a non-empty id. An HTTP error
        // makes execute return null, and an empty success body gives an object without an id.
        if (created != null && created.optString("id").isNotEmpty()) {
            broadcastId = created.optString("id")
            Log.i(TAG, "Created new broadcast: $broadcastId")
        } else {
            // Creation failed; fall back to an existing broadcast that has not gone live yet
            Log.w(TAG, "liveBroadcasts.insert failed (quota?). Looking for existing reusable broadcast...")
            val broadcasts = listBroadcasts()
            // Picks the first broadcast in listing order whose lifecycle status is created, ready
            // or testing, compared ignoring case. A broadcast with any other status, for example
            // an empty one, is never reused.
            val reusable = broadcasts.firstOrNull { b ->
                b.status.equals("created", ignoreCase = true) ||
                b.status.equals("ready", ignoreCase = true) ||
                b.status.equals("testing", ignoreCase = true)
            }
            if (reusable != null) {
                broadcastId = reusable.id
                liveChatId = reusable.liveChatId
                Log.i(TAG, "Reusing existing broadcast: $broadcastId (status: ${reusable.status})")
            } else {
                Log.e(TAG, "No reusable broadcast found and could not create new one. Cannot go live.")
                return@withContext null
            }
        }

        val bound = execute("$BASE/liveBroadcasts/bind?part=id,snippet,contentDetails,status&id=$broadcastId&streamId=${stream.streamId}", "POST", token, null)
        if (bound != null) {
            // A non-empty liveChatId from the bind response replaces the earlier value. A missing
            // or empty one keeps the id taken from a reused broadcast, or null.
            liveChatId = bound.optJSONObject("contentDetails")?.optString("liveChatId")?.takeIf { it.isNotEmpty() } ?: liveChatId
            Log.i(TAG, "Bound broadcast $broadcastId to stream ${stream.streamId}")
        } else {
            // A failed bind is only logged, so callers receive a CreatedLive whose broadcast may
            // not be attached to the stream.
            Log.w(TAG, "Bind call failed, continuing anyway with broadcastId=$broadcastId")
        }

        Log.i(TAG, "createAndBindLive done: broadcastId=$broadcastId")
        CreatedLive(broadcastId, liveChatId, stream)
    }

    /** Updates the title, description, and scheduled start time of an existing broadcast. */
    suspend fun updateBroadcastSnippet(
        broadcastId: String,
        title: String,
        description: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Each update also resets scheduledStartTime to now. The PUT names only the snippet part
        // and sends just the id and snippet.
        val token = auth.validAccessTokenSync() ?: return@withContext false
        val json = JSONObject()
            .put("id", broadcastId)
            .put(
                "snippet", JSONObject()
                    .put("title", title)
                    .put("description", description)
                    .put("scheduledStartTime", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            )
        val res = execute("$BASE/liveBroadcasts?part=snippet", "PUT", token, json.toString())
        // A null response means an HTTP or network failure. An empty success body becomes a
        // JSONObject without "id", so both count as failure.
        val success = res != null && res.has("id")
        Log.i(TAG, "updateBroadcastSnippet for $broadcastId returned success: $success")
        success
    }

    /** Uploads a thumbnail to an existing broadcast/video. */
    suspend fun setThumbnail(broadcastId: String, imageBytes: ByteArray, mimeType: String = "image/jpeg"): Boolean = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext false
        // Built from baseUrl rather than BASE because uploads use the /upload path. The broadcast
        // id is passed as the videoId.
        val url = "$baseUrl/upload/youtube/v3/thumbnails/set?videoId=$broadcastId&uploadType=media"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", mimeType)
            .post(imageBytes.toRequestBody(mimeType.toMediaType()))
            .build()

        // A non-2xx status gives false through isSuccessful, and any thrown exception gives false
        // through getOrDefault. Unlike execute, a 401 here does not clear the cached token.
        runCatching {
            client.newCall(request).execute().use { resp ->
                val success = resp.isSuccessful
                val body = resp.body?.string()
                Log.i(TAG, "setThumbnail for $broadcastId HTTP ${resp.code} success: $success, body: $body")
                success
            }
        }.getOrDefault(false)
    }

    /** Fetches live chat messages, continuing from [pageToken] when one is given. */
    suspend fun fetchLiveChatMessages(liveChatId: String, pageToken: String? = null): LiveChatResponse? = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext null
        // Requests at most 20 messages per page, and appends the page token only when it is
        // non-empty.
        var url = "$BASE/liveChat/messages?liveChatId=$liveChatId&part=snippet,authorDetails&maxResults=20"
        if (!pageToken.isNullOrEmpty()) {
            url += "&pageToken=$pageToken"
        }
        val json = execute(url, "GET", token, null) ?: return@withContext null
        val items = json.optJSONArray("items") ?: return@withContext null
        val nextPageToken = json.optString("nextPageToken").takeIf { it.isNotEmpty() }
        // Falls back to 4000 ms when the response gives no polling interval.
        val pollingIntervalMs = json.optLong("pollingIntervalMillis", 4000L)

        val messages = mutableListOf<ChatMessage>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val snippet = item.optJSONObject("snippet") ?: continue
            val authorDetails = item.optJSONObject("authorDetails")

            // The displayMessage fallback only applies when textMessageDetails is absent. If that
            // object exists without messageText, optString yields "" and the message is dropped by
            // the emptiness check below.
            val messageText = snippet.optJSONObject("textMessageDetails")?.optString("messageText") ?: snippet.optString("displayMessage")
            if (messageText.isNotEmpty()) {
                messages.add(
                    ChatMessage(
                        id = item.optString("id"),
                        authorName = authorDetails?.optString("displayName") ?: "Viewer",
                        authorAvatar = authorDetails?.optString("profileImageUrl") ?: "",
                        message = messageText,
                        timestamp = snippet.optString("publishedAt"),
                    )
                )
            }
        }
        LiveChatResponse(messages, nextPageToken, pollingIntervalMs)
    }

    /**
     * Same request and success test as transition with status "live".
     */
    suspend fun transitionToLive(broadcastId: String): Boolean = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext false
        val url = "$BASE/liveBroadcasts/transition?part=status&broadcastStatus=live&id=$broadcastId"
        val res = execute(url, "POST", token, null)
        res != null && res.has("id")
    }

    /**
     * The status is inserted into the query as given. Success means the response carries an id.
     */
    suspend fun transition(broadcastId: String, status: String): Boolean = withContext(Dispatchers.IO) {
        val token = auth.validAccessTokenSync() ?: return@withContext false
        val url = "$BASE/liveBroadcasts/transition?part=status&broadcastStatus=$status&id=$broadcastId"
        val res = execute(url, "POST", token, null)
        res != null && res.has("id")
    }

    /**
     * Sends a POST or PUT with a JSON body (an empty string when bodyJson is null), and treats any
     * other method as GET. It returns null on a non-2xx status or any exception, including a body
     * that is not valid JSON, and an empty JSONObject on a successful empty body.
     */
    private fun execute(url: String, method: String, token: String, bodyJson: String?): JSONObject? {
        val reqBuilder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")

        if (method == "POST") {
            val body = (bodyJson ?: "").toRequestBody("application/json; charset=utf-8".toMediaType())
            reqBuilder.post(body)
        } else if (method == "PUT") {
            val body = (bodyJson ?: "").toRequestBody("application/json; charset=utf-8".toMediaType())
            reqBuilder.put(body)
        } else {
            reqBuilder.get()
        }

        return try {
            client.newCall(reqBuilder.build()).execute().use { resp ->
                val body = resp.body?.string()
                if (!resp.isSuccessful) {
                    Log.e(TAG, "YouTube API HTTP ${resp.code} Error: $body")
                    if (resp.code == 401) {
                        Log.w(TAG, "OAuth Token Expired (401). Clearing token cache for automatic refresh.")
                        // After this, the next validAccessTokenSync call no longer finds the
                        // rejected token in the cache.
                        auth.clearCachedToken()
                    }
                    // use is inline, so this return leaves execute directly and the response is
                    // still closed.
                    return null
                }
                // Callers that check has("id") therefore treat an empty success body as failure.
                if (body.isNullOrEmpty()) return JSONObject()
                JSONObject(body)
            }
        } catch (e: Exception) {
            Log.e(TAG, "YouTube API request failed: $url", e)
            null
        }
    }

    companion object {
        private const val TAG = "YouTubeApi"

        /**
         * API server. A trailing "/" is dropped when read. Both the Data API and the thumbnail
         * upload are addressed under it.
         */
        var baseUrl: String = "https://www.googleapis.com"
            get() = if (field.endsWith("/")) field.dropLast(1) else field

        /**
         * Recomputed on each access, so a changed baseUrl applies to every later request.
         */
        private val BASE get() = "$baseUrl/youtube/v3"
    }
}
