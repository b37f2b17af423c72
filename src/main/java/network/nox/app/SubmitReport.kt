/*
 * Two overloads send a report through NoxApi.report on the IO dispatcher and write the result to a
 * feedback state. On success that is a fixed confirmation; on failure it is the exception's
 * message or a fallback text.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitReport(
    sessionTokenState: MutableState<String>,
    selectedProfileState: MutableState<DirectoryUser?>,
    feedbackState: MutableState<String>
) {
    // The selected profile's id is read twice, as the report target and as the last argument; a
    // null selection makes !! throw inside runCatching, so it ends as failure feedback.
    runCatching {
        withContext(Dispatchers.IO) {
            NoxApi.report(
                sessionTokenState.value,
                "account",
                selectedProfileState.value!!.id,
                "بلاغ عن الحساب",
                selectedProfileState.value!!.id
            )
        }
    }.onSuccess {
        feedbackState.value = "تم تسجيل البلاغ"
    }.onFailure { exception ->
        feedbackState.value = exception.message ?: "تعذّر إرسال البلاغ"
    }
}

/**
 * Caller supplies the report type, target id and details, and the four-argument NoxApi.report is
 * used.
 */
internal suspend fun submitReport(
    type: String,
    id: String,
    details: String,
    sessionToken: MutableState<String>,
    feedback: MutableState<String>
) {
    runCatching {
        withContext(Dispatchers.IO) { NoxApi.report(sessionToken.value, type, id, details) }
    }.onSuccess {
        feedback.value = "تم تسجيل البلاغ"
    }.onFailure {
        feedback.value = it.message ?: "تعذّر إرسال البلاغ"
    }
}
