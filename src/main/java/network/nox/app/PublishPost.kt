package network.nox.app

import androidx.compose.runtime.MutableState

private suspend fun publishPost(post: SocialPost, sessionToken: MutableState<String>) {
    // Sends whatever token the state holds at call time.
    NoxApi.createPost(post, sessionToken.value)
}
