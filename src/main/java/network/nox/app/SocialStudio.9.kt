package network.nox.app

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours are packed ARGB; the leading FF is full alpha, so each is opaque.
 */
private val SocialViolet = Color(0xFF9A5DFF)
private val SocialPink = Color(0xFFD134FF)
/**
 * Used for both focused and unfocused text, so field text keeps one colour when focus changes.
 */
private val SocialText = Color(0xFFF5F0FF)

// Shared outlined text field colours for the studio inputs.
@Composable
private fun studioFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SocialText,
    unfocusedTextColor = SocialText,
    cursorColor = SocialPink,
    focusedBorderColor = SocialViolet,
    unfocusedBorderColor = Color(0xFF343041)
)
