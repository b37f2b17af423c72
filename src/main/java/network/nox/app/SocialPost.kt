package network.nox.app

/** A published wall post. */
data class SocialPost(
    val id: String,
    val author: String,
    val body: String,
    val types: List<String>,
    val attachments: List<DraftAttachment>,
    val mentions: List<String>,
    val feeling: String,
    val pollQuestion: String,
    val pollOptions: List<String>,
    val comments: List<SocialComment>,
    val likes: Int,
    val liked: Boolean,
    val reel: Boolean,
    val createdAt: String,
    // Votes per option: option -> voter count; myPollVote = my chosen option ("" = not voted).
    val pollVotes: Map<String, Int> = emptyMap(),
    val myPollVote: String = "",
)
