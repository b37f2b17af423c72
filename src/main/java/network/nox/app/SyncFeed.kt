/*
 * Sends an edited post, reloads the feed on the IO dispatcher, shows it, then caches each post;
 * any exception stops the remaining steps and its message goes to feedback.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncFeed(
    previous: SocialPost,
    updated: SocialPost,
    sessionToken: MutableState<String>,
    postsState: MutableState<List<SocialPost>>,
    localStore: EncryptedLocalStore,
    feedback: MutableState<String>
) {
    try {
        val fresh = withContext(Dispatchers.IO) {
            // Runs before the fetch so the returned feed includes the edit.
            NoxApi.updatePost(previous, updated, sessionToken.value)
            NoxApi.posts(sessionToken.value)
        }
        postsState.value = fresh
        // Cache the refreshed feed locally
        withContext(Dispatchers.IO) {
            fresh.forEach { post ->
                localStore.put("feed", post.id, SocialPostCodec.encode(post))
            }
        }
    } catch (error: Exception) {
        // If only caching fails, postsState already holds the new feed.
        feedback.value = error.message ?: "Feed synchronization failed"
    }
}
