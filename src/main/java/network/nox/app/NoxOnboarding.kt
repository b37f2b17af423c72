package network.nox.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Onyx = Color(0xFF08070E)
private val Panel = Color(0xFF15121F)
private val Lilac = Color(0xFFB55CFF)
private val PinkGlow = Color(0xFFD62DFF)

@Composable
fun NoxOnboardingScreen(
    onRegister: (String, String, String, (RegistrationResult, String) -> Unit) -> Unit,
    onLogin: (String, String, (String) -> Unit) -> Unit,
    onRegistrationComplete: (RegistrationResult) -> Unit,
    localStorageAvailable: Boolean,
    ) {
    // Pages are plain strings. Each name must match a branch in both `when` blocks below and, for
    // the intro pages, the `steps` list. A mistyped name renders no content and no button.
    var page by remember { mutableStateOf("welcome") }
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // This default must equal one of the pill labels offered on the register page exactly, or no
    // pill shows as selected at first.
    var gender by remember { mutableStateOf("غير محدد") }
    var code by remember { mutableStateOf("") }
    var issuedCode by remember { mutableStateOf("") }
    // The registration result is held here until the user confirms on the recovery page, then
    // handed to `completeRegistration`.
    var pendingRegistration by remember { mutableStateOf<RegistrationResult?>(null) }
    var recoveryCopied by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Only the first three entries affect what is shown. `index` is read only by the counter and
    // the progress bar, and both appear only on the intro pages.
    val steps = listOf("welcome", "about", "choose", "register", "recovery", "login", "preferences")
    // An unknown page gives -1 from `indexOf`. That is clamped to 0 so the counter never reads "0
    // / 3".
    val index = steps.indexOf(page).coerceAtLeast(0)

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF130B24), Onyx, Color(0xFF090711))))) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 25.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(34.dp).background(Brush.linearGradient(listOf(Lilac, PinkGlow)), CircleShape), contentAlignment = Alignment.Center) { Text("✳", color = Color.White, fontSize = 21.sp) }
                Text("N O X", Modifier.padding(start = 10.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp)
                Spacer(Modifier.weight(1f))
                if (page in listOf("welcome", "about", "choose")) Text("${index + 1} / 3", color = Color(0xFFB5A8C9), fontSize = 11.sp)
            }
            // Only the three intro pages show the step counter and progress bar.
            if (page in listOf("welcome", "about", "choose")) {
                Spacer(Modifier.height(15.dp))
                // Progress follows the step count: welcome 1/3 ≈ 0.33, about 2/3 ≈ 0.67, choose
                // 3/3 = 1.0.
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
                        ChoiceCard("إنشاء حساب جديد", "اختر اسم مستخدم واحفظ رمز الاسترداد بأمان") { page = "register" }
                        ChoiceCard("تسجيل الدخول", "استخدم اسم المستخدم ورمز الاسترداد") { page = "login" }
                    }
                    "register" -> {
                        Title("إنشاء حساب", "لا تحتاج كلمة مرور؛ رمز الاسترداد هو مفتاحك")
                        NoxField(displayName, { displayName = it }, "الاسم الظاهر", false)
                        Spacer(Modifier.height(10.dp))
                        // Input is normalised on every change, including pasted text. It is
                        // lowercased, everything except letters, digits and `_` is dropped, and
                        // the result is cut to 32 characters, so "Nox_User!" becomes "nox_user".
                        // The 3-character minimum in the hint is not applied here.
                        NoxField(username, { username = it.lowercase().filter { char -> char.isLetterOrDigit() || char == '_' }.take(32) }, "اسم المستخدم الثابت", false)
                        Spacer(Modifier.height(12.dp))
                        Text("كيف تفضّل أن نظهر النوع؟", Modifier.align(Alignment.Start), color = Color(0xFFB9B1C5), fontSize = 12.sp)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            listOf("شب", "بنت", "غير محدد").forEach { option -> ChoicePill(option, selected = gender == option) { gender = option } }
                        }
                        Text("اسم المستخدم: 3–32 حرفًا إنجليزيًا أو رقمًا أو _", Modifier.padding(top = 12.dp).align(Alignment.Start), color = Color(0xFF8F879B), fontSize = 10.sp)
                    }
                    "recovery" -> {
                        Title("رمز الاسترداد", "احفظه الآن؛ لن نعرضه مرة ثانية")
                        Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(18.dp)).padding(18.dp)) {
                            Text("@$username", color = Color(0xFFDAB8FF), fontSize = 13.sp)
                            Text(issuedCode, Modifier.fillMaxWidth().padding(vertical = 22.dp), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, letterSpacing = 1.sp)
                            // Copying flips `recoveryCopied`, which changes this label and is
                            // passed to the continue button below.
                            TextButton({ context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("NOX recovery code", issuedCode)); recoveryCopied = true }, Modifier.align(Alignment.CenterHorizontally)) { Text(if (recoveryCopied) "تم نسخ رمز الاسترداد ✓" else "نسخ رمز الاسترداد", color = Color(0xFFD68CFF)) }
                            Text("اكتبه على ورقة واحفظه بمكان آمن. من يملك الرمز يستطيع دخول الحساب.", color = Color(0xFFB7AFC2), fontSize = 11.sp, lineHeight = 18.sp)
                        }
                        // This line only reports storage availability. It does not stop
                        // registration from continuing when storage is unavailable.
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
                        // This uses the same normalisation as registration, so a login name
                        // entered in mixed case matches the stored form.
                        NoxField(username, { username = it.lowercase().filter { char -> char.isLetterOrDigit() || char == '_' }.take(32) }, "اسم المستخدم", false)
                        // The recovery code is uppercased and capped at 64 characters, so a code
                        // typed in lowercase is compared in the same form it was issued.
                        Spacer(Modifier.height(10.dp)); NoxField(code, { code = it.uppercase().take(64) }, "رمز الاسترداد", true)
                    }
                }
                // One message slot serves both the register and login pages.
                if (message.isNotBlank()) Text(message, Modifier.padding(top = 15.dp), color = Color(0xFFFF91AA), fontSize = 11.sp, textAlign = TextAlign.Center)
            }

            // The submit helpers receive setters rather than values, so their callbacks can update
            // busy, message, issued code and page after this composition has returned.
            when (page) {
                "welcome" -> PrimaryButton("ابدأ الآن  →") { page = "about" }
                "about" -> PrimaryButton("متابعة  →") { page = "choose" }
                "choose" -> Text("مشفّر محليًا · حسابك برمز الاسترداد", Modifier.fillMaxWidth().padding(bottom = 9.dp), color = Color(0xFF92899F), fontSize = 10.sp, textAlign = TextAlign.Center)
                "register" -> PrimaryButton(if (busy) "جارٍ إنشاء الحساب…" else "إنشاء الحساب") { submitRegistration(onRegister, username, { message = it }, { busy = it }, displayName, gender, { pendingRegistration = it }, { issuedCode = it }, { recoveryCopied = it }, { page = it }) }
                "recovery" -> PrimaryButton("حفظت الرمز · متابعة", recoveryCopied) { completeRegistration(onRegistrationComplete, pendingRegistration) }
                "preferences" -> PrimaryButton("دخول إلى NOX  ✦") { }
                "login" -> PrimaryButton(if (busy) "جارٍ التحقق…" else "دخول آمن") { submitLogin(onLogin, username, code, { message = it }, { busy = it }, { page = it }) }
            }
            // Going back clears `message` so that an error from register or login is not carried
            // onto the choose page.
            if (page in listOf("register", "login")) TextButton({ message = ""; page = "choose" }, Modifier.align(Alignment.CenterHorizontally)) { BackLabel() }
        }
    }
}
