/*
 * Renders SocialMentionPicker inside MainActivity with a duplicate and a blank candidate, one name
 * already selected and draft text that mentions another. It then clicks names and checks the
 * selection the callback reports each time.
 */
package network.nox.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MentionPickerTest {
    @get:Rule val rule = createAppComposeRule()
    @get:Rule val app = AppLauncher()

    @Test fun pickerMarksTypedAndSelectedNamesAndTogglesThem() {
        TestBackend.url
        var changed: List<String>? = null
        app.launch().onActivity {
            it.setContent { SocialMentionPicker(listOf("sara", "omar", "sara", ""), "مرحبا @omar", listOf("lina")) { list -> changed = list } }
        }
        rule.waitForText("إشارة: @omar")
        rule.onNodeWithText("إشارة: @omar").performClick()
        // The typed mention is added after the existing selection.
        assertEquals(listOf("lina", "omar"), changed)
        rule.onNodeWithText("1 محددة").assertExists()
        rule.onNodeWithText("@sara").performClick()
        assertEquals(listOf("lina", "sara"), changed)
    }
}
