package network.nox.app

/**
 * replyTo and createdAt default to empty, so callers may leave them out.
 */
data class SocialComment(
    val id: String,
    val author: String,
    val text: String,
    val replyTo: String = "",
    val createdAt: String = "",
)
