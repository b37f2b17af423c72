package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports the selected chat. The report is filed with target type "message" against
 * the chat's id.
 */
suspend fun reportChat(
    sessionToken: MutableState<String>,
    selected: MutableState<ChatRow?>,
    feedback: (String) -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // A missing selection throws here and reaches onFailure like a network error.
            NoxApi.report(
                sessionToken.value,
                "message",
                selected.value!!.id,
                "بلاغ عن المحادثة",
            )
        }
    }.onSuccess {
        feedback("تم تسجيل البلاغ")
    }.onFailure {
        // The exception's own message is preferred, with fixed text only when it has none.
        feedback(it.message ?: "تعذّر إرسال البلاغ")
    }
}
