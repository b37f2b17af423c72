/*
 * A suspending pass-through that hands its six states and the encrypted store to syncRemoteConfig
 * unchanged, adding no logic of its own.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

suspend fun runRemoteSync(
    syncing: MutableState<Boolean>,
    remoteConfig: MutableState<RemoteAppConfig>,
    storeReady: MutableState<Boolean>,
    localStore: EncryptedLocalStore,
    section: MutableState<String>,
    status: MutableState<String>
) {
    syncRemoteConfig(syncing, remoteConfig, storeReady, localStore, section, status)
}
