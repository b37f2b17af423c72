/*
 * Reads the stored bootstrap value as UTF-8 text from the store's config section, or returns null
 * if absent.
 */
package network.nox.app

import kotlinx.coroutines.CoroutineScope

internal class NoxAppStoredBootstrap(
    private val localStore: EncryptedLocalStore,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = localStore.get("config", "bootstrap")?.decodeToString()
}
