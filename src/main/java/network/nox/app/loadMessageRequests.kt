/*
 * Replaces the message request list with a fresh fetch run on the IO dispatcher; a failed fetch
 * propagates to the caller.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMessageRequests(sessionToken: MutableState<String>, messageRequests: MutableState<List<MessageRequestRow>>) {
    messageRequests.value = withContext(Dispatchers.IO) { fetchMessageRequests(sessionToken) }
}
