/*
 * Sends a contact request for a user, then reloads the message request list, with both calls on
 * the IO dispatcher.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendMessageRequest(
    user: DirectoryUser,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
    messageRequests: MutableState<List<MessageRequestRow>>,
    feedback: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) { sendContactRequest(user, accountId, accountName, sessionToken) }
        // Skipped if sending throws; if only this refresh throws, the request was still sent yet
        // failure text is shown.
        messageRequests.value = withContext(Dispatchers.IO) { fetchMessageRequests(sessionToken) }
        feedback.value = "أُرسل طلب مراسلة إلى @${user.username}"
    } catch (e: Exception) {
        feedback.value = "تعذّر إرسال طلب المراسلة"
    }
}
