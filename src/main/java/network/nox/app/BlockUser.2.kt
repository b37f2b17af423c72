package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
            blockUserOnServer(
                blocked = user,
                localUserId = accountId,
                accountName = accountName,
                sessionToken = sessionToken,
            )
        }
        // Runs only after the server call returned, so a failed block leaves the user listed; the
        // match is by id, so every entry with that id is removed.
        directory.value = directory.value.filterNot { discovered -> discovered.id == user.id }
        feedback.value = "تم حظر @${user.username}"
    } catch (e: Exception) {
        // Any failure, whether from the server or the IO switch, lands here and leaves the
        // directory untouched.
        feedback.value = "تعذّر الحظر"
    }
}
