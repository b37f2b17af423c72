package network.nox.app

import androidx.compose.runtime.MutableState

suspend fun sendContactRequest(
    user: DirectoryUser,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
) {
    // Falls back to accountName when accountId is empty or whitespace-only.
    NoxApi.requestContact(
        accountId.value.ifBlank { accountName.value },
        user.id,
        sessionToken.value,
    )
}
