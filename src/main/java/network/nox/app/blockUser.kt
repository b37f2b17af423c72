/*
 * Blocks a directory user via NoxApi.block, naming the caller by account id, or by account name
 * when the id is blank. The internal overload runs that call on the IO dispatcher and then updates
 * UI state.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun blockUser(
    user: DirectoryUser,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
) {
    NoxApi.block(
        accountId.value.ifBlank { accountName.value },
        user.id,
        true,
        sessionToken.value,
    )
}

internal suspend fun blockUser(
    user: DirectoryUser,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
    directory: MutableState<List<DirectoryUser>>,
    feedback: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            blockUser(
                user,
                accountId,
                accountName,
                sessionToken,
            )
        }
        // Runs only after the block call returns, so a thrown exception leaves the directory
        // untouched; every entry sharing the user's id is removed.
        directory.value = directory.value.filterNot { discovered -> discovered.id == user.id }
        feedback.value = "تم حظر @${user.username}"
    } catch (e: Exception) {
        feedback.value = "تعذّر الحظر"
    }
}
