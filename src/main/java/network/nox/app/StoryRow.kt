/*
 * Holds one story's id, owner, media kind, and creation and expiry times as plain strings.
 */
package network.nox.app

data class StoryRow(
    val id: String,
    val owner: String,
    val mediaKind: String,
    val createdAt: String,
    val expiresAt: String,
)
