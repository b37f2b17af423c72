package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// === رموز اللون ===
private val Panel = Color(0xFF15121F)
private val Lilac = Color(0xFFB55CFF)
private val PinkGlow = Color(0xFFD62DFF)

@Composable
private fun NoxField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    recovery: Boolean,
) {
    // When recovery is true, the entry is masked and an ASCII keyboard is requested. Otherwise the
    // text shows as typed. Input is kept to one line.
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
 * A selectable option. The active pill gets a darker purple fill and white text, and the others
 * use the panel colour.
 */
@Composable
private fun ChoicePill(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the tinted shape and the tap area both
    // include the 11 dp vertical padding. Each pill takes 0.33 of the width it is given.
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
 * Full-width action button, 53 dp tall. Enabled defaults to true, so callers usually pass only the
 * label and the action.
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
