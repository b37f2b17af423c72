/*
 * Drives MainActivity's onboarding through the Compose rule against the seeded backend. toChoose
 * taps through the intro screens to the choice between creating an account and signing in. Each
 * test then fills fields, meets local validation and backend errors, and waits for the signed-in
 * header. Waits go through waitForText because screens change only after backend calls return.
 */
package network.nox.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = createAppComposeRule()
    @get:Rule val app = AppLauncher()

    @Before fun backend() { TestBackend.url }

    /**
     * Waits for the first screen before tapping, since launch returns before it is shown.
     */
    private fun toChoose() {
        rule.waitForText("ابدأ الآن  →")
        rule.onNodeWithText("ابدأ الآن  →").performClick()
        rule.onNodeWithText("متابعة  →").performClick()
    }

    @Test fun registerShowsRecoveryCodeThenSignsInAndStoresTheAccount() {
        val scenario = app.launch()
        toChoose()
        rule.onNodeWithText("إنشاء حساب جديد").performClick()
        rule.onNodeWithText("اسم المستخدم الثابت").performTextInput("ab")
        rule.onNodeWithText("إنشاء الحساب").performClick()
        // Two characters are under the three-character minimum, so creation is refused locally.
        rule.waitForText("اسم المستخدم يجب أن يحتوي 3 أحرف على الأقل")
        // Input appends, so the field reads ab_Dina!. The expected username is that text
        // lowercased with the ! removed.
        rule.onNodeWithText("اسم المستخدم الثابت").performTextInput("_Dina!")
        rule.onNodeWithText("الاسم الظاهر").performTextInput("Dina")
        rule.onNodeWithText("بنت").performClick()
        rule.onNodeWithText("إنشاء الحساب").performClick()
        // The recovery code is matched by its NOX- prefix, as a substring.
        rule.waitForText("NOX-", substring = true)
        rule.onNodeWithText("نسخ رمز الاسترداد").performClick()
        rule.onNodeWithText("حفظت الرمز · متابعة").performClick()
        rule.waitForText("NOX  @ab_dina")
        // The stored profile is what the next start restores.
        scenario.recreate()
        // After recreation the header must come back from the stored profile, which the store read
        // below confirms.
        rule.waitForText("NOX  @ab_dina")
        val store = EncryptedLocalStore(ApplicationProvider.getApplicationContext()).apply { open() }
        assertEquals("ab_dina", store.get("profile", "username")!!.decodeToString())
    }

    @Test fun signInChecksFieldsShowsTheBackendsErrorThenSignsIn() {
        app.launch()
        toChoose()
        rule.onNodeWithText("تسجيل الدخول").performClick()
        rule.onNodeWithText("دخول آمن").performClick()
        // Submitting with both fields empty gives the local missing-fields message.
        rule.waitForText("أدخل اسم المستخدم ورمز الاسترداد")
        rule.onNodeWithText("اسم المستخدم").performTextInput("carol")
        rule.onNodeWithText("رمز الاسترداد").performTextInput("nox-wrong")
        rule.onNodeWithText("دخول آمن").performClick()
        rule.waitForText("بيانات الدخول غير صحيحة")
        // Replacement, not input, because the wrong code is still in the field.
        rule.onNodeWithText("رمز الاسترداد").performTextReplacement("nox-caro-l000-0003")
        rule.onNodeWithText("دخول آمن").performClick()
        rule.waitForText("NOX  @carol")
    }
}
