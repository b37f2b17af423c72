package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the action that reports a single message in the background and shows the
 * outcome as feedback.
 */
fun reportMessageHandler(
    scope: CoroutineScope,
    message: ChatMessage,
    sessionToken: MutableState<String>,
    selected: MutableState<ChatRow?>,
    feedback: (String) -> Unit,
): () -> Unit = {
    scope.launch {
        // Every call of the returned action launches a separate report, so repeated taps send
        // repeated reports.
        runCatching {
            withContext(Dispatchers.IO) {
                NoxApi.report(
                    sessionToken.value,
                    "message",
                    // A message without an id is reported against the selected chat.
                    message.id.ifBlank { selected.value?.id.orEmpty() },
                    "بلاغ عن رسالة",
                )
            }
        }.onSuccess {
            feedback("تم تسجيل البلاغ")
        }.onFailure {
            // The exception's own message is shown when present, otherwise a fixed failure text.
            feedback(it.message ?: "تعذّر إرسال البلاغ")
        }
    }
}
