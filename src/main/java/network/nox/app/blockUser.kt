package network.nox.app

import androidx.compose.runtime.MutableState

suspend fun blockUser(
    user: DirectoryUser,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
) {
    // Falls back to accountName when accountId is blank; exceptions reach the caller.
    NoxApi.block(
        accountId.value.ifBlank { accountName.value },
        user.id,
        true,
        sessionToken.value,
    )
}
