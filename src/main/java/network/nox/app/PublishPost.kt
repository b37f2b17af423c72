/*
 * Publishes a post and then refreshes the feed: it sends the post, fetches posts again, replaces
 * the in-memory list, caches each post and returns the UI to the feed with the composer closed.
 * The network and storage steps run one after another on the IO dispatcher.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun publishPost(post: SocialPost, sessionToken: MutableState<String>) {
    NoxApi.createPost(post, sessionToken.value)
}

suspend fun publishPost(
    post: SocialPost,
    sessionToken: MutableState<String>,
    posts: MutableState<List<SocialPost>>,
    localStore: EncryptedLocalStore,
    section: MutableState<String>,
    showComposer: MutableState<Boolean>
) {
    // Fails before any network call when the token is blank, and the caller must handle the
    // exception.
    if (sessionToken.value.isBlank()) {
        throw IllegalStateException("Sign in to publish")
    }
    withContext(Dispatchers.IO) {
        publishPost(post, sessionToken)
    }
    val fresh = withContext(Dispatchers.IO) {
        fetchPosts(sessionToken)
    }
    // This is reached only after both calls return, so a failed create or fetch leaves the posts,
    // section and composer unchanged.
    posts.value = fresh
    withContext(Dispatchers.IO) {
        storeFreshPosts(fresh, localStore)
    }
    section.value = "feed"
    showComposer.value = false
}
