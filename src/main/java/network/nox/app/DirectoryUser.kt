/*
 * Value record of a user's profile fields, reputation score, region and online flag.
 */
package network.nox.app

data class DirectoryUser(
    val id: String,
    val username: String,
    val displayName: String,
    val bio: String,
    val reputation: Int,
    val region: String,
    val online: Boolean
)
