package network.nox.app

/**
 * Equality and hashCode cover all four fields, so a changed preview gives an unequal row.
 */
data class ChatRow(
    val id: String,
    val name: String,
    val kind: String,
    val preview: String
)
