/*
 * Serializes a post to UTF-8 JSON bytes and back using the author-side field set. Lists become
 * JSON arrays, pollVotes becomes a nested object, and attachments and comments become arrays of
 * small objects. decode reads the same keys with opt getters, so absent keys give empty strings,
 * zero, false or empty lists. username, pollChoices, votes and isPinned are never encoded; on
 * decode, username and isReel take their defaults from author and reel.
 */
package network.nox.app

import org.json.JSONArray
import org.json.JSONObject

/** Encodes/decodes a SocialPost as UTF-8 JSON bytes. */
object SocialPostCodec {
    fun encode(post: SocialPost): ByteArray {
        val o = JSONObject().apply {
            put("id", post.id); put("author", post.author); put("body", post.body)
            put("types", JSONArray(post.types)); put("mentions", JSONArray(post.mentions))
            put("feeling", post.feeling); put("pollQuestion", post.pollQuestion)
            put("pollOptions", JSONArray(post.pollOptions)); put("likes", post.likes)
            put("liked", post.liked); put("reel", post.reel)
            put("createdAt", post.createdAt); put("myPollVote", post.myPollVote)
            // For example, pollVotes {A=3, B=1} is written as {"A":3,"B":1}, and decode rebuilds
            // the same map.
            put("pollVotes", JSONObject().apply { post.pollVotes.forEach { (k, v) -> put(k, v) } })
            put("attachments", JSONArray().apply { post.attachments.forEach {
                // Only id, name and kind are kept for each attachment.
                put(JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind))
            } })
            put("comments", JSONArray().apply { post.comments.forEach {
                put(JSONObject().put("id", it.id).put("author", it.author).put("text", it.text).put("replyTo", it.replyTo).put("createdAt", it.createdAt))
            } })
        }
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray): SocialPost {
        // Bytes that do not form a JSON object make this constructor throw JSONException.
        val o = JSONObject(String(bytes, Charsets.UTF_8))
        val attachments = o.optJSONArray("attachments")?.let { a ->
            (0 until a.length()).map { val x = a.getJSONObject(it); DraftAttachment(x.optString("id"), x.optString("name"), x.optString("kind")) }
        } ?: emptyList()
        val comments = o.optJSONArray("comments")?.let { a ->
            (0 until a.length()).map { val x = a.getJSONObject(it); SocialComment(x.optString("id"), x.optString("author"), x.optString("text"), x.optString("replyTo"), x.optString("createdAt")) }
        } ?: emptyList()
        val pollVotesObj = o.optJSONObject("pollVotes") ?: JSONObject()
        // A vote count that is not numeric reads as 0 through optInt.
        val pollVotes = pollVotesObj.keys().asSequence().associateWith { pollVotesObj.optInt(it) }
        // Unlike SocialPost.fromJson, a missing id or createdAt decodes as an empty string rather
        // than a new UUID or the current time.
        return SocialPost(
            id = o.optString("id"), author = o.optString("author"), body = o.optString("body"),
            types = strings(o, "types"), attachments = attachments, mentions = strings(o, "mentions"),
            feeling = o.optString("feeling"), pollQuestion = o.optString("pollQuestion"),
            pollOptions = strings(o, "pollOptions"), comments = comments,
            likes = o.optInt("likes"), liked = o.optBoolean("liked"), reel = o.optBoolean("reel"),
            createdAt = o.optString("createdAt"), pollVotes = pollVotes, myPollVote = o.optString("myPollVote"),
        )
    }

    /**
     * Elements are read with optString, so non-string values come back as text. A missing or
     * non-array key gives an empty list.
     */
    private fun strings(o: JSONObject, key: String): List<String> =
        o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
}
