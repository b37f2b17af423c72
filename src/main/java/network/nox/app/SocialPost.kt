/*
 * Holds one wall post in two overlapping field sets and converts it to and from a JSONObject.
 * toJson writes the username-side set, flattening string lists into newline-joined text and
 * pollChoices into comma-joined text. fromJson splits that text back apart and fills missing keys
 * with defaults.
 */
package network.nox.app

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A published wall post. */
data class SocialPost(
    val id: String,
    val author: String = "",
    val body: String,
    val types: List<String>,
    val attachments: List<DraftAttachment>,
    val mentions: List<String>,
    val feeling: String,
    val pollQuestion: String,
    val pollOptions: List<String>,
    val comments: List<SocialComment> = emptyList(),
    val likes: Int = 0,
    val liked: Boolean = false,
    val reel: Boolean = false,
    val createdAt: String,
    // Votes per option: option -> voter count; myPollVote = my chosen option ("" = not voted).
    val pollVotes: Map<String, Int> = emptyMap(),
    val myPollVote: String = "",
    // The studio's local posts and the profile section read these.
    val username: String = author,
    val pollChoices: List<Int> = emptyList(),
    val votes: Int = 0,
    val isPinned: Boolean = false,
    val isReel: Boolean = reel,
    val visibility: String = "",
    val kind: String? = null,
    val owner: String = "",
    val ownerType: String = "",
) {
    /**
     * Fields such as author, comments, likes, pollVotes, myPollVote, visibility and owner are not
     * written, so a toJson/fromJson round trip resets them to their constructor defaults.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("username", username)
        put("body", body)
        // Joining on a newline means an entry containing a line break comes back from fromJson as
        // several entries, and blank entries are dropped.
        put("types", types.joinToString("\n"))
        put("attachments", JSONArray().also { arr -> attachments.forEach { arr.put(it.toJson()) } })
        put("mentions", mentions.joinToString("\n"))
        put("feeling", feeling)
        put("pollQuestion", pollQuestion)
        put("pollOptions", pollOptions.joinToString("\n"))
        // For example, pollChoices [0, 2] is stored as "0,2". An empty list is stored as "", which
        // fromJson reads back as an empty list.
        put("pollChoices", pollChoices.joinToString(","))
        put("votes", votes)
        put("isPinned", isPinned)
        put("isReel", isReel)
        put("createdAt", createdAt)
    }

    companion object {
        /**
         * Missing keys fall back per field: id gets a fresh random UUID, username becomes
         * "nox_user" and createdAt becomes the current instant.
         */
        fun fromJson(value: JSONObject): SocialPost {
            val arr = value.optJSONArray("attachments") ?: JSONArray()
            val items = mutableListOf<DraftAttachment>()
            // Each element must be a JSON object, or getJSONObject throws JSONException. A missing
            // attachments key yields no attachments.
            for (index in 0 until arr.length()) items.add(arr.getJSONObject(index).toDraftAttachment())
            // Only username and isReel are set, so author stays "" and reel stays false. A
            // pollChoices entry that is not an integer makes toInt throw NumberFormatException.
            return SocialPost(
                id = value.optString("id", UUID.randomUUID().toString()),
                username = value.optString("username", "nox_user"),
                body = value.optString("body"),
                types = value.optString("types").lines().filter { it.isNotBlank() },
                attachments = items,
                mentions = value.optString("mentions").lines().filter { it.isNotBlank() },
                feeling = value.optString("feeling"),
                pollQuestion = value.optString("pollQuestion"),
                pollOptions = value.optString("pollOptions").lines().filter { it.isNotBlank() },
                pollChoices = value.optString("pollChoices").split(",").filter { it.isNotBlank() }.map { it.toInt() },
                votes = value.optInt("votes", 0),
                isPinned = value.optBoolean("isPinned", false),
                isReel = value.optBoolean("isReel", false),
                createdAt = value.optString("createdAt", Instant.now().toString()),
            )
        }
    }
}
