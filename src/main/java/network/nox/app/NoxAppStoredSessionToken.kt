/*
 * Reads the saved session token as UTF-8 text from the store's profile section, or returns null if
 * none is stored.
 */
package network.nox.app

import kotlinx.coroutines.CoroutineScope

internal class NoxAppStoredSessionToken(
    private val localStore: EncryptedLocalStore,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        localStore.get("profile", "session-token")?.decodeToString()
}
