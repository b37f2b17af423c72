package network.nox.app

/**
 * replyTo defaults to empty, so callers may leave it out.
 */
data class SocialComment(
    val id: String,
    val author: String,
    val text: String,
    val replyTo: String = "",
)
