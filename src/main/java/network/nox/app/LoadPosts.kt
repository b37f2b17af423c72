/*
 * Fetches the post list from NoxApi using the session token's current value.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

internal suspend fun loadPosts(sessionToken: MutableState<String>): List<SocialPost> = NoxApi.posts(sessionToken.value)
