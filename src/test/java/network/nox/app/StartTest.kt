/*
 * Launches MainActivity with the test backend running and waits for the onboarding screen. It
 * asserts the welcome text and that the window has FLAG_SECURE set. It prints every text on the
 * first screen and saves a PNG of the window under target.
 */
package network.nox.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity against the stand-in; prints the first screen's texts and saves it as target/first-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAppComposeRule()
    @get:Rule val app = AppLauncher()

    @Test fun startsOnTheOnboardingWithTheScreenLocked() {
        TestBackend.url
        val scenario = app.launch()
        rule.waitForText("ابدأ الآن  →")
        // An empty substring matches every node that has text, so this collects every string
        // shown.
        val texts = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("First screen: " + texts.joinToString(" | "))
        assertTrue("مرحبًا بك في" in texts)
        scenario.onActivity { activity ->
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            val view = activity.window.decorView
            // NATIVE graphics mode makes draw render real pixels, so the PNG shows the screen
            // rather than a blank image.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            File("target").mkdirs()
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
