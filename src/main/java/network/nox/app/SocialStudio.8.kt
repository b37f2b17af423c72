package network.nox.app

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SocialPanel = Color(0xFF14121E)
private val SocialPink = Color(0xFFD134FF)
private val SocialText = Color(0xFFF5F0FF)
private val SocialMuted = Color(0xFFAAA2BA)

@Composable
private fun StudioAction(
    title: String,
    icon: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the tap target and ripple cover the padded area, not just
    // the icon and text.
    Row(
        modifier
            .background(SocialPanel, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(icon, color = SocialPink, fontSize = 19.sp)
        Text(
            title,
            color = SocialText,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 7.dp)
        )
    }
}

@Composable
private fun StudioEmpty(
    title: String,
    detail: String,
    onCreate: () -> Unit,
    showButton: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(SocialPanel, RoundedCornerShape(18.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("✦", color = SocialPink, fontSize = 34.sp)
        Text(
            title,
            color = SocialText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
        Text(
            detail,
            color = SocialMuted,
            fontSize = 11.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
        // The button is hidden by default, so onCreate is never invoked unless showButton is true.
        if (showButton) {
            TextButton(onClick = onCreate) {
                Text("إنشاء", color = SocialPink)
            }
        }
    }
}

/**
 * Falls back to the same label when the query throws, returns no cursor, has no rows or yields a
 * null name, so callers always get a non-null string.
 */
private fun displayName(context: Context, uri: Uri): String = runCatching {
    context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: "وسيط"
}.getOrDefault("وسيط")

/**
 * MediaRecorder(Context) exists only from API 31 (S); older devices need the no-argument
 * constructor, which is deprecated there, hence the suppression.
 */
@Suppress("DEPRECATION")
private fun createMediaRecorder(context: Context): MediaRecorder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
    else MediaRecorder()
