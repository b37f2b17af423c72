/*
 * Runs a multi-page sign-up and sign-in flow as one composable whose current page is a string held
 * in remembered state. The body and the bottom action both switch on that string: three intro
 * pages lead to a choice between registering and logging in. Registration and login go to
 * caller-supplied callbacks through submitRegistration and submitLogin. These receive the
 * MutableState holders, so results that arrive later can still set the busy flag, error message,
 * issued recovery code and next page. After a successful registration the screen shows the
 * recovery code, and it enables the button that passes the stored result to onRegistrationComplete
 * only once the code has been copied.
 */
package network.nox.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette for the screen and the private composables below; Panel is the background of
 * every tile, card, pill and code box.
 */
private val Onyx = Color(0xFF08070E)
private val Panel = Color(0xFF15121F)
private val Lilac = Color(0xFFB55CFF)
private val PinkGlow = Color(0xFFD62DFF)

/**
 * onRegister gets the username, display name, a gender value mapped to male, female or
 * unspecified, and a callback that takes a non-null result on success or null plus error text.
 * onLogin's callback gets only an error string, and a blank string means success.
 * localStorageAvailable only changes the status line on the recovery page.
 */
@Composable
fun NoxOnboardingScreen(
    onRegister: (String, String, String, (RegistrationResult?, String) -> Unit) -> Unit,
    onLogin: (String, String, (String) -> Unit) -> Unit,
    onRegistrationComplete: (RegistrationResult) -> Unit,
    localStorageAvailable: Boolean,
    ) {
    // Each field keeps its holder and a delegated var: the var is read and written during
    // composition, while the holder is passed to the submit helpers so their callbacks write the
    // same state. Plain remember keeps these across recompositions only, not across a recreated
    // activity.
    val pageState = remember { mutableStateOf("welcome") }; var page by pageState
    val usernameState = remember { mutableStateOf("") }; var username by usernameState
    val displayNameState = remember { mutableStateOf("") }; var displayName by displayNameState
    // Starts on the third pill option, so one pill is highlighted from the first frame, and
    // submitRegistration maps this value to unspecified.
    val genderState = remember { mutableStateOf("غير محدد") }; var gender by genderState
    val codeState = remember { mutableStateOf("") }; var code by codeState
    // Holds the code copied out of the registration result, so the recovery page can display and
    // copy it without reading the pending result.
    val issuedCodeState = remember { mutableStateOf("") }; var issuedCode by issuedCodeState
    val pendingRegistrationState = remember { mutableStateOf<RegistrationResult?>(null) }; var pendingRegistration by pendingRegistrationState
    // Gates the continue button on the recovery page; submitRegistration resets it to false on
    // each new result.
    val recoveryCopiedState = remember { mutableStateOf(false) }; var recoveryCopied by recoveryCopiedState
    // True while an onRegister or onLogin call is pending; it switches the button label to the
    // in-progress text, and PrimaryButton disables the button on that label.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    val context = LocalContext.current
    // Only the first three entries feed the counter and progress bar; the later pages are listed
    // so indexOf finds them too.
    val steps = listOf("welcome", "about", "choose", "register", "recovery", "login", "preferences")
    // Example: page "about" gives index 1, which shows "2 / 3" and a progress of 2/3.
    // coerceAtLeast keeps an unknown page from producing -1.
    val index = steps.indexOf(page).coerceAtLeast(0)

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF130B24), Onyx, Color(0xFF090711))))) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 25.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(34.dp).background(Brush.linearGradient(listOf(Lilac, PinkGlow)), CircleShape), contentAlignment = Alignment.Center) { Text("✳", color = Color.White, fontSize = 21.sp) }
                Text("N O X", Modifier.padding(start = 10.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp)
                Spacer(Modifier.weight(1f))
                // Uses index + 1 so the counter runs 1 to 3 on the three intro pages.
                if (page in listOf("welcome", "about", "choose")) Text("${index + 1} / 3", color = Color(0xFFB5A8C9), fontSize = 11.sp)
            }
            // Only the three intro pages show the step counter and progress bar.
            if (page in listOf("welcome", "about", "choose")) {
                Spacer(Modifier.height(15.dp))
                // The progress is passed as a lambda, so the indicator reads it when it draws;
                // "choose" gives (2 + 1) / 3f = 1.0, a full bar.
                LinearProgressIndicator({ (index + 1) / 3f }, Modifier.fillMaxWidth().height(3.dp), color = PinkGlow, trackColor = Color(0xFF32263F))
            }
            Column(Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                when (page) {
                    "welcome" -> {
                        Box(Modifier.size(126.dp).background(Brush.radialGradient(listOf(Color(0xFFD75CFF), Color(0xFF4C1C84), Color.Transparent)), CircleShape), contentAlignment = Alignment.Center) { Text("✳", color = Color.White, fontSize = 80.sp, fontWeight = FontWeight.Light) }
                        Spacer(Modifier.height(26.dp))
                        Text("مرحبًا بك في", color = Color(0xFFDAD2E8), fontSize = 18.sp)
                        Text("NOX", color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Black, letterSpacing = 8.sp)
                        Text("You are the network.", Modifier.padding(top = 8.dp), color = Color(0xFFD8B8FF), fontSize = 14.sp, letterSpacing = 2.sp)
                        Text("مساحة اجتماعية تبدأ من الأشخاص،\nوتبقى بيد أصحابها.", Modifier.padding(top = 24.dp), color = Color(0xFFB8B1C5), fontSize = 14.sp, lineHeight = 23.sp, textAlign = TextAlign.Center)
                    }
                    "about" -> {
                        Title("أنت جزء من الشبكة", "تعرف على مبادئ NOX قبل البدء")
                        FeatureTile("◈", "هوية مستقلة", "اسم مستخدم ثابت وحساب تستعيده برمزك الخاص")
                        FeatureTile("⌁", "خصوصية أولًا", "تخزين محلي مشفّر وقفل لالتقاط الشاشة داخل التطبيق")
                        FeatureTile("◎", "مجتمعات مفتوحة", "اكتشف الأشخاص، المحادثات، والغرف من مكان واحد")
                    }
                    "choose" -> {
                        Title("ابدأ رحلتك", "أنشئ هوية جديدة أو استعد حسابك")
                        // The choice cards are the only way into the register and login pages;
                        // both of those pages lead back here through the back button.
                        ChoiceCard("إنشاء حساب جديد", "اختر اسم مستخدم واحفظ رمز الاسترداد بأمان") { page = "register" }
                        ChoiceCard("تسجيل الدخول", "استخدم اسم المستخدم ورمز الاسترداد") { page = "login" }
                    }
                    "register" -> {
                        Title("إنشاء حساب", "لا تحتاج كلمة مرور؛ رمز الاسترداد هو مفتاحك")
                        NoxField(displayName, { displayName = it }, "الاسم الظاهر", false)
                        Spacer(Modifier.height(10.dp))
                        // Each edit is lowercased, stripped of everything but letters, digits and
                        // underscores, and cut to 32 characters, so "Ab_C-1!" is stored as
                        // "ab_c1". The login field uses the same filter and the same state, so a
                        // name typed on one page is still there on the other.
                        NoxField(username, { username = it.lowercase().filter { char -> char.isLetterOrDigit() || char == '_' }.take(32) }, "اسم المستخدم الثابت", false)
                        Spacer(Modifier.height(12.dp))
                        Text("كيف تفضّل أن نظهر النوع؟", Modifier.align(Alignment.Start), color = Color(0xFFB9B1C5), fontSize = 12.sp)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            // Each pill compares its own label with gender to decide if it is
                            // active, and a tap stores that label; the label text is what
                            // submitRegistration later maps.
                            listOf("شب", "بنت", "غير محدد").forEach { option -> ChoicePill(option, active = gender == option) { gender = option } }
                        }
                        Text("اسم المستخدم: 3–32 حرفًا إنجليزيًا أو رقمًا أو _", Modifier.padding(top = 12.dp).align(Alignment.Start), color = Color(0xFF8F879B), fontSize = 10.sp)
                    }
                    "recovery" -> {
                        Title("رمز الاسترداد", "احفظه الآن؛ لن نعرضه مرة ثانية")
                        Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(18.dp)).padding(18.dp)) {
                            Text("@$username", color = Color(0xFFDAB8FF), fontSize = 13.sp)
                            Text(issuedCode, Modifier.fillMaxWidth().padding(vertical = 22.dp), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, letterSpacing = 1.sp)
                            // Puts issuedCode on the system clipboard under a plain-text label and
                            // flips recoveryCopied. That changes this button's text and enables
                            // the continue button below.
                            TextButton({ context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("NOX recovery code", issuedCode)); recoveryCopied = true }, Modifier.align(Alignment.CenterHorizontally)) { Text(if (recoveryCopied) "تم نسخ رمز الاسترداد ✓" else "نسخ رمز الاسترداد", color = Color(0xFFD68CFF)) }
                            Text("اكتبه على ورقة واحفظه بمكان آمن. من يملك الرمز يستطيع دخول الحساب.", color = Color(0xFFB7AFC2), fontSize = 11.sp, lineHeight = 18.sp)
                        }
                        // This is the only place localStorageAvailable is used: it picks both the
                        // status wording and its colour.
                        Text("التخزين المحلي المشفّر ${if (localStorageAvailable) "جاهز" else "غير متاح على هذا الجهاز"}", Modifier.padding(top = 13.dp), color = if (localStorageAvailable) Color(0xFF71E0B1) else Color(0xFFFFC16A), fontSize = 10.sp)
                    }
                    "preferences" -> {
                        Title("هويتك جاهزة", "مرحبًا بك في الشبكة، @$username")
                        FeatureTile("◉", "اللغة", "واجهة NOX التجريبية باللغة العربية")
                        FeatureTile("◐", "المظهر", "أسود عميق مع بنفسجي NOX")
                        FeatureTile("⌘", "العقد", "اكتشاف عبر فهرس الإنترنت عند توفر الخادم")
                    }
                    "login" -> {
                        Title("تسجيل الدخول", "أدخل بيانات حسابك لاستعادته")
                        NoxField(username, { username = it.lowercase().filter { char -> char.isLetterOrDigit() || char == '_' }.take(32) }, "اسم المستخدم", false)
                        // The recovery code is uppercased and capped at 64 characters as it is
                        // typed, and the true flag masks it and asks for an ASCII keyboard.
                        Spacer(Modifier.height(10.dp)); NoxField(code, { code = it.uppercase().take(64) }, "رمز الاسترداد", true)
                    }
                }
                // A single message slot serves every page: validation text and callback errors
                // both land here, and it stays visible until another submit clears it or the back
                // button does.
                if (message.isNotBlank()) Text(message, Modifier.padding(top = 15.dp), color = Color(0xFFFF91AA), fontSize = 11.sp, textAlign = TextAlign.Center)
            }

            // The submit helpers receive the states rather than values, so their callbacks can update
            // busy, message, issued code and page after this composition has returned.
            when (page) {
                "welcome" -> PrimaryButton("ابدأ الآن  →") { page = "about" }
                "about" -> PrimaryButton("متابعة  →") { page = "choose" }
                "choose" -> Text("مشفّر محليًا · حسابك برمز الاسترداد", Modifier.fillMaxWidth().padding(bottom = 9.dp), color = Color(0xFF92899F), fontSize = 10.sp, textAlign = TextAlign.Center)
                "register" -> PrimaryButton(if (busy) "جارٍ إنشاء الحساب…" else "إنشاء الحساب") { submitRegistration(usernameState, displayNameState, genderState, busyState, messageState, issuedCodeState, pendingRegistrationState, recoveryCopiedState, pageState, onRegister) }
                "recovery" -> PrimaryButton("حفظت الرمز · متابعة", recoveryCopied) { completeRegistration(pendingRegistrationState, onRegistrationComplete) }
                "preferences" -> PrimaryButton("دخول إلى NOX  ✦") { }
                "login" -> PrimaryButton(if (busy) "جارٍ التحقق…" else "دخول آمن") { submitLogin(usernameState, codeState, busyState, messageState, pageState, onLogin) }
            }
            // Going back clears message so an error from register or login does not show on the
            // choice page. The typed username and code are kept.
            if (page in listOf("register", "login")) TextButton({ message = ""; page = "choose" }, Modifier.align(Alignment.CenterHorizontally)) { BackLabel() }
        }
    }
}

// State accessors for the onboarding screen.
private fun readPage(page: MutableState<String>): String = page.value

/**
 * Writing the holder triggers recomposition, which is how callbacks that finish after composition
 * switch the visible page.
 */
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

/**
 * Validates the username, marks the screen busy, then hands the trimmed-down form to onRegister.
 * What happens next depends entirely on when and how the caller invokes the result callback.
 */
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
    // Characters are already limited by the input filter, so only the minimum length is checked
    // here. Example: "ab" stops with a message and makes no call to onRegister.
    if (readUsername(username).length < 3) {
        setMessage(message, "اسم المستخدم يجب أن يحتوي 3 أحرف على الأقل")
        return
    }
    // Setting busy before the call switches the register label to its in-progress form, which
    // disables the button and blocks a second submission while the first is pending.
    setBusy(busy, true)
    setMessage(message, "")

    // Values are read at call time from the holders, so the request carries whatever the fields
    // held when the button was pressed.
    onRegister(
        readUsername(username),
        readDisplayName(displayName),
        // Map the displayed gender choice to the value sent to the server. Any gender value other
        // than the two listed choices, including an empty one, is sent as unspecified.
        when (readGender(gender)) {
            "شب" -> "male"
            "بنت" -> "female"
            else -> "unspecified"
        },
    ) { result, error ->
        setBusy(busy, false)
        // A non-null result is kept whole for completeRegistration, and its recovery code is
        // copied to issuedCode for display. Clearing recoveryCopied makes the user copy this new
        // code before continuing.
        if (result != null) {
            setPendingRegistration(pendingRegistration, result)
            setIssuedCode(issuedCode, result.recoveryCode)
            setRecoveryCopied(recoveryCopied, false)
            setPage(page, "recovery")
        } else {
            // On failure the page stays on register and the caller's error text is shown; busy has
            // already been cleared, so the button is usable again.
            setMessage(message, error)
        }
    }
}

/**
 * Runs from the recovery page's continue button, which is enabled only after copying. If no
 * registration result is stored, nothing happens.
 */
private fun completeRegistration(
    pendingRegistration: MutableState<RegistrationResult?>,
    onRegistrationComplete: (RegistrationResult) -> Unit,
) {
    val result = readPendingRegistration(pendingRegistration)
    if (result != null) {
        onRegistrationComplete(result)
    }
}

/**
 * Login follows the same busy and message handling as registration, but success is signalled by a
 * blank error string instead of a result object.
 */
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
    // Both fields must hold something; the username length limit used at registration is not
    // applied here.
    if (readUsername(username).isBlank() || readCode(code).isBlank()) {
        setMessage(message, "أدخل اسم المستخدم ورمز الاسترداد")
        return
    }
    setBusy(busy, true)
    setMessage(message, "")
    // The callback clears busy first on every outcome, then either moves to the preferences page
    // or shows the returned error while staying on login.
    onLogin(readUsername(username), readCode(code)) { error ->
        setBusy(busy, false)
        if (error.isBlank()) {
            setPage(page, "preferences")
        } else {
            setMessage(message, error)
        }
    }
}

/**
 * Emits two loose Text nodes into the caller's centred column instead of wrapping them, and the
 * subtitle's bottom padding spaces out whatever follows.
 */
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

/**
 * A full-width row with a fixed-width icon column, so the titles of stacked tiles line up.
 */
@Composable
private fun FeatureTile(icon: String, title: String, detail: String) {
    // The modifier order matters: the first padding is the gap outside the rounded panel, then the
    // background is drawn, then the inner padding insets the content.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
            .background(Panel, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, color = Color(0xFFD68CFF), fontSize = 21.sp, modifier = Modifier.width(36.dp))
        Column {
            Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = Color(0xFFAAA1B7), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * clickable comes after the background and before the inner padding, so the whole rounded card,
 * padding included, responds to a tap.
 */
@Composable
private fun ChoiceCard(title: String, detail: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .background(Panel, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(18.dp)
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(detail, color = Color(0xFFAAA1B7), fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Fully controlled field: it shows value and reports each edit through onValue, so any filtering
 * happens in the caller's lambda before the state changes. The recovery flag switches to masked
 * text and an ASCII keyboard.
 */
@Composable
private fun NoxField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    recovery: Boolean,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (recovery) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (recovery) KeyboardType.Ascii else KeyboardType.Text),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = PinkGlow,
                focusedBorderColor = Lilac,
                unfocusedBorderColor = Color(0xFF393244),
                focusedLabelColor = Lilac,
                unfocusedLabelColor = Color(0xFF9B91A9),
            ),
    )
}

/**
 * A tappable label whose fill and text colour show whether it is the selected option; selection
 * itself is decided by the caller through active.
 */
@Composable
private fun ChoicePill(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    // Each pill asks for a third of the width available to it in the row, and the row's spacing
    // separates them.
    Text(
        text = label,
        modifier =
            Modifier
                .fillMaxWidth(0.33f)
                .background(if (active) Color(0xFF5A287A) else Panel, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(vertical = 11.dp),
        color = if (active) Color.White else Color(0xFFAAA1B7),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Shared bottom action button. It is enabled only when enabled is true and the label does not
 * start with the in-progress prefix, so callers disable it either directly or by passing a busy
 * label.
 */
@Composable
private fun PrimaryButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(53.dp),
        // A label starting with "جارٍ" marks an operation in progress, so the button stays disabled.
        enabled = enabled && !label.startsWith("جارٍ"),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Lilac),
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Label for the back button shown on the register and login pages.
 */
@Composable
private fun BackLabel() {
    Text("→ رجوع", color = Color(0xFFAAA1B7), fontSize = 12.sp)
}
