package network.nox.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// State accessors for the onboarding screen.
private fun readPage(page: MutableState<String>): String = page.value

private fun setPage(page: MutableState<String>, value: String) {
    page.value = value
}

private fun readUsername(username: MutableState<String>): String = username.value

private fun setUsername(username: MutableState<String>, value: String) {
    username.value = value
}

private fun readDisplayName(displayName: MutableState<String>): String = displayName.value

private fun setDisplayName(displayName: MutableState<String>, value: String) {
    displayName.value = value
}

private fun readGender(gender: MutableState<String>): String = gender.value

private fun setGender(gender: MutableState<String>, value: String) {
    gender.value = value
}

private fun readCode(code: MutableState<String>): String = code.value

private fun setCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun readIssuedCode(issuedCode: MutableState<String>): String = issuedCode.value

private fun setIssuedCode(issuedCode: MutableState<String>, value: String) {
    issuedCode.value = value
}

private fun readPendingRegistration(pendingRegistration: MutableState<RegistrationResult?>): RegistrationResult? =
    pendingRegistration.value

private fun setPendingRegistration(pendingRegistration: MutableState<RegistrationResult?>, value: RegistrationResult?) {
    pendingRegistration.value = value
}

private fun readRecoveryCopied(recoveryCopied: MutableState<Boolean>): Boolean = recoveryCopied.value

private fun setRecoveryCopied(recoveryCopied: MutableState<Boolean>, value: Boolean) {
    recoveryCopied.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readMessage(message: MutableState<String>): String = message.value

private fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

private fun selectGender(
    gender: MutableState<String>,
    value: String,
) {
    setGender(gender, value)
}

private fun submitRegistration(
    username: MutableState<String>,
    displayName: MutableState<String>,
    gender: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    issuedCode: MutableState<String>,
    pendingRegistration: MutableState<RegistrationResult?>,
    recoveryCopied: MutableState<Boolean>,
    page: MutableState<String>,
    onRegister: (
        username: String,
        displayName: String,
        gender: String,
        onResult: (RegistrationResult?, String) -> Unit,
    ) -> Unit,
) {
    // Only length is checked, so whitespace counts toward the three characters. A short name sets
    // the message and returns before busy is set, so no request is made.
    if (readUsername(username).length < 3) {
        setMessage(message, "اسم المستخدم يجب أن يحتوي 3 أحرف على الأقل")
        return
    }
    setBusy(busy, true)
    setMessage(message, "")

    val usernameDraft = readUsername(username)
    val displayNameDraft = readDisplayName(displayName)
    // Any gender value other than the two listed choices, including an empty one, is sent as
    // unspecified.
    val genderDraft = readGender(gender)
    onRegister(
        usernameDraft,
        displayNameDraft,
        // Map the displayed gender choice to the value sent to the server.
        when (genderDraft) {
            "شب" -> "male"
            "بنت" -> "female"
            else -> "unspecified"
        },
    ) { result, error ->
        setBusy(busy, false)
        // busy is cleared before branching, so it is reset on both success and failure.
        if (result != null) {
            // The result is held here rather than passed on. Only completeRegistration hands it to
            // onRegistrationComplete.
            setPendingRegistration(pendingRegistration, result)
            setIssuedCode(issuedCode, result.recoveryCode)
            // This is reset for every newly issued code, so a copied flag from an earlier
            // registration never carries over.
            setRecoveryCopied(recoveryCopied, false)
            setPage(page, "recovery")
        } else {
            setMessage(message, error)
        }
    }
}

private fun completeRegistration(
    pendingRegistration: MutableState<RegistrationResult?>,
    onRegistrationComplete: (RegistrationResult) -> Unit,
) {
    val result = readPendingRegistration(pendingRegistration)
    // With no pending result, meaning no successful registration yet, this call does nothing.
    if (result != null) {
        onRegistrationComplete(result)
    }
}

private fun submitLogin(
    username: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    page: MutableState<String>,
    onLogin: (
        username: String,
        code: String,
        callback: (String) -> Unit,
    ) -> Unit,
) {
    // isBlank rejects empty and whitespace-only input, which is stricter than the length check in
    // submitRegistration.
    if (readUsername(username).isBlank() || readCode(code).isBlank()) {
        setMessage(message, "أدخل اسم المستخدم ورمز الاسترداد")
        return
    }
    setBusy(busy, true)
    setMessage(message, "")
    onLogin(readUsername(username), readCode(code)) { error ->
        setBusy(busy, false)
        // The callback signals success with a blank error string. Any non-blank text is treated as
        // a failure and shown as the message.
        if (error.isBlank()) {
            setPage(page, "preferences")
        } else {
            setMessage(message, error)
        }
    }
}

@Composable
private fun Title(title: String, subtitle: String) {
    Text(
        text = title,
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Text(
        text = subtitle,
        modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        color = Color(0xFFAAA1B7),
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
