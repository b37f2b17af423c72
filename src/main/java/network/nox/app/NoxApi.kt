/*
 * Wraps the backend's JSON-over-HTTPS endpoints in blocking calls that build request bodies with
 * org.json and map replies into the app's row and post types. Every public call goes through the
 * private request helper. That helper joins the shared volatile base URL with a path and attaches
 * a bearer token when one is given. It then either returns the parsed top-level object or throws
 * IllegalStateException. The base URL starts from configuration and can be replaced through
 * setApiBaseUrl only by an https URL on the configured host. All calls except updateAccount run on
 * the caller's thread, so the caller chooses which thread blocks.
 */
package network.nox.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NoxApi {
    // The committed BuildConfig value, unless the JVM property nox.api.url points elsewhere.
    private val configuredBaseUrl = System.getProperty("nox.api.url", BuildConfig.NOX_API_BASE_URL)

    /**
     * Volatile so a value written by setApiBaseUrl is seen by requests made on other threads,
     * including the threads started by updateAccount. Paths are appended to it directly, so each
     * path passed to request starts with a slash.
     */
    @Volatile
    private var apiBaseUrl = configuredBaseUrl.trimEnd(*charArrayOf())

    /**
     * The host is compared case-insensitively with configuredBaseUrl, not with the current value.
     * A malformed candidate makes the URL constructor throw, and a failed require throws
     * IllegalArgumentException. runCatching swallows both, so apiBaseUrl stays unchanged.
     */
    fun setApiBaseUrl(candidate: String) {
        // Only an https URL on the trusted host replaces the base URL; anything else is ignored.
        runCatching {
            val parsed = URL(candidate)
            require(parsed.protocol == "https" && parsed.host.equals(URL(configuredBaseUrl).host, ignoreCase = true))
            apiBaseUrl = candidate.trimEnd(*charArrayOf())
        }
    }

    /**
     * Every failure surfaces as an exception, so callers never get a partial result. Non-2xx
     * replies are read from the error stream and still parsed, so the backend's error text can be
     * reported.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null, accessToken: String? = null): JSONObject {
        val connection = URL(apiBaseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Both values are milliseconds, so connecting and each read wait at most twelve seconds
        // before a timeout exception reaches the caller.
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        // Because redirects are not followed, a 3xx reaches the checks below as its own status and
        // normally fails the JSON check with the redirect message.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        // A null or blank token leaves the Authorization header off entirely, so bootstrap sends
        // none.
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8, the default encoding for JSON.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        try {
            val status = connection.responseCode
            // errorStream can be null when the server sent no body; the text is then empty and the
            // JSON check below fails.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A missing Content-Type header becomes empty, which fails the json test just as a
            // wrong type does.
            val declaredType = connection.contentType.orEmpty()
            val trimmed = text.trimStart()
            // Prevent invalid binary payloads from becoming opaque JSON parser errors.
            check(declaredType.contains("json", ignoreCase = true) && (trimmed.startsWith("{") || trimmed.startsWith("["))) {
                // The message is chosen by status. 404 and 503 get fixed texts, and any 3xx names
                // the redirect. Anything else reports the status and declared type, so a 200
                // text/html page produces the last form with HTTP 200 and text/html.
                when (status) {
                    404 -> "مسار API غير موجود (HTTP 404)"
                    503 -> "خدمة Node.js متوقفة أو غير مربوطة في cPanel (HTTP 503)"
                    in 300..399 -> "الخادم أعاد تحويلًا بدل JSON (HTTP $status)"
                    else -> "استجابة غير صالحة من الخادم (HTTP $status, ${declaredType.ifBlank { "نوع غير معروف" }})"
                }
            }
            // Reject bodies that do not parse as a JSON object.
            val response = try {
                // A top-level array passes the check above but fails here, because only an object
                // is accepted.
                JSONObject(text)
            } catch (e: JSONException) {
                throw IllegalStateException("استجابة API ليست JSON صالحًا (HTTP $status)")
            }
            if (status !in 200..299) {
                // Preserve the backend's actionable explanation when present.
                val backendMessage = response.optString("error")
                throw IllegalStateException(backendMessage.ifBlank { "خطأ خادم HTTP $status" })
            }
            return response
        } finally { connection.disconnect() }
    }

    /**
     * Sends no token, so it can be called before login.
     */
    fun bootstrap(): JSONObject = request("/api/bootstrap")

    fun register(username: String, displayName: String, gender: String): RegistrationResult {
        val response = request("/api/auth/register", "POST", JSONObject()
          .put("username", username).put("displayName", displayName).put("gender", gender))
        // getJSONObject and getString throw JSONException when a key is missing, so an incomplete
        // reply fails the call instead of returning blank fields. JSONException is not wrapped
        // here, unlike in request.
        val account = response.getJSONObject("account")
        return RegistrationResult(
          account.getString("username"), account.getString(""),
          response.getString("accessToken"), response.getString("recoveryCode")
        )
    }

    /**
     * Returns, in order, the account username, a second account field and the access token; a
     * missing field throws JSONException as in register.
     */
    fun login(username: String, recoveryCode: String): Triple<String, String, String> {
        val response = request("/api/auth/login", "POST", JSONObject()
          .put("username", username).put("recoveryCode", recoveryCode))
        val user = response.getJSONObject("account")
        return Triple(user.getString("username"), user.getString(""), response.getString("accessToken"))
    }
    fun report(token: String, type: String, targetId: String, details: String, targetUserId: String? = null) {
        // A blank token fails with IllegalStateException before any network call.
        check(token.isNotBlank()) { "سجّل الدخول لإرسال البلاغ" }
        // The raw type still goes out as targetType while category is normalized. Type "chat"
        // yields category "message" with targetType "chat", and an unrecognised type such as
        // "story" yields "other".
        val category = when (type) { "post" -> "post"; "comment" -> "comment"; "chat" -> "message"; "message" -> "message"; "account" -> "account"; else -> "other" }
        val payload = JSONObject()
          .put("category", category).put("targetType", type).put("targetId", targetId)
          .put("details", details)
        // Message reports also carry the message id.
        if (type == "message") payload.put("messageId", targetId)
        // Only the exact type "message" adds messageId, so the "chat" case above sends none.
        // targetUserId is left out entirely when null.
        if (targetUserId != null) payload.put("targetUserId", targetUserId)
        request("/api/reports", "POST", payload, token)
    }

    fun posts(token: String): List<SocialPost> {
        // getJSONArray throws if the posts key is missing, while each post's fields use opt
        // lookups that fall back to empty strings, zero or false.
        val array = request("/api/posts", accessToken = token).getJSONArray("posts")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            val commentArray = item.optJSONArray("comments")
            val comments = commentArray?.let { all ->
                (0 until all.length()).map { j ->
                    val c = all.getJSONObject(j)
                    SocialComment(c.optString(""), c.optString("author"), c.optString("text"), c.optString("replyTo"), c.optString("createdAt"))
                }
            }.orEmpty()
            // Poll votes may arrive either as voter arrays or as plain counts.
            val voteSource = item.optJSONObject("pollVotes") ?: JSONObject()
            // Each option maps to a count: {"A":["u1","u2"],"B":3} gives A=2 and B=3. A value that
            // is neither an array nor a number yields 0 through optInt.
            val votes = voteSource.keys().asSequence().associateWith { option ->
                val stored = voteSource.opt(option)
                if (stored is JSONArray) stored.length() else voteSource.optInt(option)
            }
            // Types, mentions and poll options pass through stringList, so a missing array becomes
            // an empty list.
            SocialPost(item.optString(""), item.optString("author"), item.optString("body"),
              stringList(item, "types"), emptyList(), stringList(item, "mentions"),
              item.optString("feeling"), item.optString("pollQuestion"), stringList(item, "pollOptions"),
              comments, item.optInt("likes"), item.optBoolean("liked"), item.optBoolean("reel"), item.optString("createdAt"),
              votes, item.optString("myPollVote"))
        }
    }

    /**
     * Returns an empty list when the key is absent or not an array; elements are read with
     * optString, so non-string entries are converted rather than rejected.
     */
    private fun stringList(item: JSONObject, key: String): List<String> {
        val values = item.optJSONArray(key) ?: return emptyList()
        return (0 until values.length()).map { values.optString(it) }
    }

    /**
     * The attachments key is omitted when there are none, rather than sent as an empty array.
     */
    fun createPost(post: SocialPost, token: String) {
        val payload = JSONObject()
          .put("body", post.body).put("types", JSONArray(post.types)).put("mentions", JSONArray(post.mentions))
          .put("feeling", post.feeling).put("pollQuestion", post.pollQuestion)
          .put("pollOptions", JSONArray(post.pollOptions)).put("reel", post.reel)
        // Only the name and kind of each attachment are sent.
        if (post.attachments.isNotEmpty()) {
            val attachmentMetadata = JSONArray()
            post.attachments.forEach { attachment ->
                attachmentMetadata.put(JSONObject()
                  .put("name", attachment.name)
                  .put("kind", attachment.kind))
            }
            payload.put("attachments", attachmentMetadata)
        }
        request("/api/posts", "POST", payload, token)
    }

    /**
     * With no previous post nothing is sent. The calls run one after another, so if one throws,
     * earlier changes stay applied and later ones are not sent.
     */
    fun updatePost(previous: SocialPost?, updated: SocialPost, token: String) {
        // Diff against the previous state and send explicit mutations for what changed.
        val before = previous ?: return
        if (before.liked != updated.liked) {
            // The same like body is sent whenever liked differs, whether it turned on or off.
            request("/api/posts/${updated.id}/reactions", "POST", JSONObject().put("reaction", "like"), token)
        }
        val knownComments = before.comments.map { it.id }.toSet()
        // New comments are those whose id is absent from the previous post. Each is posted
        // separately in list order, and its id is not sent.
        updated.comments.filterNot { it.id in knownComments }.forEach { comment ->
            request("/api/posts/${updated.id}/comments", "POST", JSONObject()
              .put("text", comment.text).put("replyTo", comment.replyTo), token)
        }
        // Changing the vote to blank sends nothing; only a change to a non-blank option posts a
        // vote.
        if (before.myPollVote != updated.myPollVote && updated.myPollVote.isNotBlank()) {
            request("/api/posts/${updated.id}/vote", "POST", JSONObject().put("option", updated.myPollVote), token)
        }
    }

    fun chats(token: String): List<ChatRow> {
        val array = request("/api/chats", accessToken = token).getJSONArray("chats")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            val last = item.optJSONObject("lastMessage")
            // kind defaults to "direct", and a chat without lastMessage gets an empty preview; a
            // missing name throws.
            ChatRow(item.getString(""), item.getString("name"), item.optString("kind", "direct"), last?.optString("text").orEmpty())
        }
    }

    fun createChat(name: String, kind: String): ChatRow {
        throw IllegalStateException("Conversation creation is disabled until an encrypted session is available")
    }

    fun messages(id: String, token: String): List<ChatMessage> {
        val array = request("/api/chats/$id/messages", accessToken = token).getJSONArray("messages")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // Text falls back to a fixed placeholder when absent. The timestamp keeps its first 16
            // characters and then the part after 'T', so an ISO-style value yields hours and
            // minutes. Without a 'T', substringAfter returns the truncated value unchanged.
            ChatMessage(item.optString("sender"), item.optString("text", "رسالة مشفّرة"),
                item.optString("createdAt").take(16).substringAfter('T'), item.optString(""))
        }
    }

    fun send(id: String, text: String) {
        throw IllegalStateException("Plaintext send is disabled")
    }

    fun rooms(token: String): List<RoomRow> {
        val array = request("/api/rooms", accessToken = token).getJSONArray("rooms")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // joinPolicy defaults to "approval", and members and joinRequests are reduced to their
            // lengths, 0 when the array is absent.
            RoomRow(item.getString(""), item.optString("title"), item.optString("description"), item.optString("joinPolicy", "approval"), item.optJSONArray("members")?.length() ?: 0, item.optJSONArray("joinRequests")?.length() ?: 0)
        }
    }
    fun stories(token: String): List<StoryRow> {
        val array = request("/api/stories", accessToken = token).getJSONArray("stories")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // Story times are passed on as the server's strings, without parsing.
            StoryRow(item.getString(""), item.optString("userId"), item.optString("mediaKind"), item.optString("createdAt"), item.optString("expiresAt"))
        }
    }
    /**
     * Posts an empty object and returns the reply's status field, or an empty string if absent.
     */
    fun joinRoom(id: String, userId: String, token: String): String =
        request("/api/rooms/$id/join", "POST", JSONObject(), token).optString("status")

    /**
     * getJSONObject throws if the reply lacks a room object.
     */
    fun createRoom(title: String, description: String, joinPolicy: String, token: String): JSONObject {
        return request("/api/rooms", "POST", JSONObject()
            .put("title", title).put("description", description).put("joinPolicy", joinPolicy), token)
            .getJSONObject("room")
    }

    fun users(query: String = "", token: String): List<DirectoryUser> {
        // URLEncoder uses form encoding, so a space becomes "+"; the default empty query still
        // sends an empty q parameter.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val array = request("/api/users?q=$encoded", accessToken = token).getJSONArray("users")
        return (0 until array.length()).map {
            array.getJSONObject(it).let { user -> DirectoryUser(user.optString(""), user.optString("username"),
            user.optString("displayName"), user.optString(""), user.optInt("reputation"),
            user.optString("region"), user.optBoolean("online")) }
        }
    }

    fun requests(token: String): List<MessageRequestRow> {
        val array = request("/api/requests", accessToken = token).getJSONArray("requests")
        return (0 until array.length()).map {
            array.getJSONObject(it).let { item -> MessageRequestRow(item.optString(""), item.optString("from"),
              item.optString(""), item.optString("status"), item.optString("note")) }
        }
    }

    fun requestContact(from: String, to: String, token: String) {
        request("/api/requests", "POST", JSONObject().put("", to), token)
    }

    fun block(owner: String, target: String, blocked: Boolean, token: String) {
        // blocked is sent as a JSON boolean, so one call shape covers both true and false.
        request("/api/blocks", "POST", JSONObject().put("targetId", target).put("blocked", blocked), token)
    }

    /** Sends the account update off the main thread and calls back with the outcome. */
    fun updateAccount(token: String, email: String, credential: String, callback: (Result<JSONObject>) -> Unit) {
        // Each call starts a new thread, and the callback runs on that thread rather than the
        // caller's. runCatching turns any exception from request into a failed Result.
        Thread {
            callback(runCatching { request("/api/account", "POST", JSONObject().put("email", email).put("credential", credential), token) })
        }.start()
    }

    /**
     * Success yields okText; failure yields the exception's message, or a fixed fallback when it
     * has none.
     */
    fun errorMessage(result: Result<*>, okText: String): String =
        result.exceptionOrNull()?.let { it.message ?: "تعذّر تحديث الحساب" } ?: okText

    fun respondRequest(id: String, userId: String, accept: Boolean, token: String) {
        // true maps to "accept" and false to "decline"; the body carries only that action.
        request("/api/requests/$id/respond", "POST",
            JSONObject().put("action", if (accept) "accept" else "decline"), token)
    }
}
