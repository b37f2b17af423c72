/*
 * Accepts or declines a message request over the network, then reloads the request list and, only
 * after an acceptance, the chat list. Each call runs on the IO dispatcher, and any exception in
 * the sequence sets the feedback text instead of propagating.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun respondToRequest(
    request: MessageRequestRow,
    accept: Boolean,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
    messageRequests: MutableState<List<MessageRequestRow>>,
    chats: MutableState<List<ChatRow>>,
    feedback: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            // A blank accountId falls back to accountName as the responder identity.
            NoxApi.respondRequest(
                request.id,
                accountId.value.ifBlank { accountName.value },
                accept,
                sessionToken.value,
            )
        }
        messageRequests.value = withContext(Dispatchers.IO) { NoxApi.requests(sessionToken.value) }
        if (accept) {
            chats.value = withContext(Dispatchers.IO) { NoxApi.chats(sessionToken.value) }
        }
    } catch (e: Exception) {
        feedback.value = "تعذّر تحديث الطلب"
    }
}
