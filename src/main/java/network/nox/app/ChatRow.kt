package network.nox.app

/**
 * Equality and hashCode cover all fields, so a changed preview gives an unequal row.
 */
data class ChatRow(
    val id: String,
    val name: String,
    val kind: String,
    val preview: String,
    val avatarUrl: String = "",
    val unread: Int = 0,
)
