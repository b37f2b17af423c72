/*
 * Logs in on the IO dispatcher, fills the account states and, only if the store is ready, saves
 * the account to its profile section. done then gets an empty string on success or an error
 * message.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signIn(
    username: String,
    code: String,
    done: (String) -> Unit,
    accountName: MutableState<String>,
    accountId: MutableState<String>,
    sessionToken: MutableState<String>,
    storeReady: MutableState<Boolean>,
    localStore: EncryptedLocalStore
) {
    try {
        val account = withContext(Dispatchers.IO) {
            NoxApi.login(username, code)
        }
        accountName.value = account.first
        accountId.value = account.second
        sessionToken.value = account.third
        // If the store isn't ready, the account is kept only in the in-memory states.
        if (storeReady.value) {
            withContext(Dispatchers.IO) {
                localStore.put("profile", "username", account.first.encodeToByteArray())
                localStore.put("profile", "account-id", account.second.encodeToByteArray())
                localStore.put("profile", "session-token", account.third.encodeToByteArray())
            }
        }
        done("")
    } catch (error: Exception) {
        // Uses a fixed message when the exception carries none.
        done(error.message ?: "تعذّر تسجيل الدخول")
    }
}
