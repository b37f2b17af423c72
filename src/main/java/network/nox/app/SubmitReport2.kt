package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitReport(
    type: String,
    id: String,
    details: String,
    sessionToken: MutableState<String>,
    feedback: MutableState<String>
) {
    // Errors become feedback text instead of propagating; success replaces any earlier feedback
    // message.
    runCatching {
        withContext(Dispatchers.IO) {
            NoxApi.report(sessionToken.value, type, id, details)
        }
    }.onSuccess {
        feedback.value = "تم تسجيل البلاغ"
    }.onFailure { error ->
        feedback.value = error.message ?: "تعذّر إرسال البلاغ"
    }
}
