/*
 * Sends a contact request for a directory user via NoxApi.requestContact, naming the sender by
 * account id or, if that is blank, by account name. The public overload takes the user directly
 * and lets exceptions propagate. The internal one reads the selected profile, runs the call on the
 * IO dispatcher and reports success or failure as feedback text.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendContactRequest(
    user: DirectoryUser,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
) {
    NoxApi.requestContact(
        accountId.value.ifBlank { accountName.value },
        user.id,
        sessionToken.value,
    )
}

internal suspend fun sendContactRequest(
    accountIdState: MutableState<String>,
    accountNameState: MutableState<String>,
    selectedProfileState: MutableState<DirectoryUser?>,
    sessionTokenState: MutableState<String>,
    feedbackState: MutableState<String>
) {
    try {
        // The profile is read once, so leaving it during the request doesn't turn a sent request
        // into failure text.
        val profile = selectedProfileState.value!!
        withContext(Dispatchers.IO) {
            NoxApi.requestContact(
                accountIdState.value.ifBlank { accountNameState.value },
                profile.id,
                sessionTokenState.value
            )
        }
        feedbackState.value = "أُرسل طلب مراسلة إلى @${profile.username}"
    } catch (_: Exception) {
        feedbackState.value = "تعذّر إرسال طلب المراسلة"
    }
}
