package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Blocks the selected profile through `NoxApi.block`, then drops it from the directory
 * list and clears the selection. A failure only shows feedback.
 */
suspend fun blockSelectedProfile(
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    selectedContact: MutableState<DirectoryUser?>,
    sessionToken: MutableState<String>,
    directory: MutableState<List<DirectoryUser>>,
    feedback: (String) -> Unit,
) {
    // Any failure, including a missing selection, leaves the list and selection unchanged.
    try {
        // The profile is read once, so a selection changed during the request doesn't change
        // whom the list drops.
        val blocked = selectedContact.value!!.id
        withContext(Dispatchers.IO) {
            // A blank account id falls back to the account name as the acting user.
            val actor = accountId.value.ifBlank { accountName.value }
            NoxApi.block(actor, blocked, true, sessionToken.value)
        }
        directory.value = directory.value.filterNot { it.id == blocked }
        selectedContact.value = null
    } catch (e: Exception) {
        feedback("تعذّر الحظر")
    }
}
