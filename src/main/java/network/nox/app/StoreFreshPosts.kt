package network.nox.app

/**
 * Stores each post's encoded form in the local store under "feed" and the post's id.
 */
internal suspend fun storeFreshPosts(fresh: List<SocialPost>, localStore: EncryptedLocalStore) {
                        fresh.forEach { p ->
                            localStore.put("feed", p.id, SocialPostCodec.encode(p))
                        }
}
