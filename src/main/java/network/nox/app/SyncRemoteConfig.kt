package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the bootstrap config, keeps its JSON under config/bootstrap when the store is ready and
 * publishes it; a failure only shows its text in status.
 */
suspend fun syncRemoteConfig(
    syncing: MutableState<Boolean>,
    remoteConfig: MutableState<RemoteAppConfig>,
    storeReady: MutableState<Boolean>,
    localStore: EncryptedLocalStore,
    section: MutableState<String>,
    status: MutableState<String>,
) {
    syncing.value = true
    try {
        val json = withContext(Dispatchers.IO) { NoxApi.bootstrap() }
        val config = RemoteAppConfig.fromJson(json)
        if (storeReady.value) {
            withContext(Dispatchers.IO) { localStore.put("config", "bootstrap", json.toString().encodeToByteArray()) }
        }
        NoxApi.setApiBaseUrl(config.apiBaseUrl)
        remoteConfig.value = config
        if (config.tabs.none { it.id == section.value }) section.value = config.tabs.first().id
        status.value = config.notice
    } catch (e: Exception) {
        status.value = e.message ?: "تعذّرت مزامنة الإعدادات"
    } finally {
        syncing.value = false
    }
}
