/*
 * Compose clipboard that keeps nothing: getText always returns null and setText discards its
 * input.
 */
package network.nox.app

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal object NoopClipboardManager : ClipboardManager {
    override fun getText(): AnnotatedString? = null
    override fun setText(annotatedString: AnnotatedString) = Unit
}
