package network.nox.app

import androidx.compose.runtime.MutableState

// حفظ المنشورات في التخزين المحلي المشفر (EncryptedLocalStore).
internal suspend fun savePostsToStore(postsState: MutableState<List<SocialPost>>, store: EncryptedLocalStore) {
    // Each post is written to "feed" under its own id; an empty list writes nothing.
    postsState.value.forEach { p -> store.put("feed", p.id, SocialPostCodec.encode(p)) }
}
