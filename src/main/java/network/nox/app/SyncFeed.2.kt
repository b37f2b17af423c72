package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If updatePost throws, the refetch is skipped and posts keep their old value.
 */
private suspend fun syncFeed(
    previous: SocialPost,
    updated: SocialPost,
    sessionToken: MutableState<String>,
    posts: MutableState<List<SocialPost>>,
    localStore: EncryptedLocalStore,
    feedback: MutableState<String>,
) { try { val freshPosts = withContext(Dispatchers.IO) {NoxApi.updatePost(previous, updated, sessionToken.value); NoxApi.posts(sessionToken.value)}
    // Posts are shown before being stored, so a store failure sets feedback while the fresh list
    // stays displayed.
    posts.value = freshPosts; withContext(Dispatchers.IO){freshPosts.forEach { localStore.put("feed", it.id, SocialPostCodec.encode(it)) }}
} catch(error: Exception){ feedback.value = error.message ?: "Feed synchronization failed" }
}
