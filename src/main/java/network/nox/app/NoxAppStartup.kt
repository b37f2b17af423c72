/*
 * Opens the encrypted store, marks it ready, fills the feed state from stored posts, and returns a
 * device user id that is kept across launches.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal class NoxAppStartup(
    private val localStore: EncryptedLocalStore,
    private val storeReady: MutableState<Boolean>,
    private val posts: MutableState<List<SocialPost>>,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        localStore.open()
        // This flag is set only after open returns, so if open throws it keeps its earlier value.
        storeReady.value = true
        // Posts that fail to decode are skipped, so one bad entry doesn't stop startup.
        posts.value =
            localStore.list("feed").mapNotNull { (_, value) ->
                runCatching { SocialPostCodec.decode(value) }.getOrNull()
            }
        // Reuse the stored device user id, or create and persist a new one.
        val existingUserId = localStore.get("profile", "device-user-id")?.decodeToString()
        val userId = existingUserId ?: UUID.randomUUID().toString()
        if (existingUserId == null) {
            localStore.put("profile", "device-user-id", userId.encodeToByteArray())
        }
        return userId
    }
}
