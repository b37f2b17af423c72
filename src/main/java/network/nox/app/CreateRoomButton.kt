/*
 * Renders a full-width room-creation button inside a lazy list item, drawn with a SocialViolet
 * background and white text. Tapping it only sets the shared showCreateRoom flag to true; this
 * code never sets the flag back to false.
 */
package network.nox.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CreateRoomButton(
    showCreateRoom: MutableState<Boolean>,
) {
    // A vertical padding of 6 dp spaces the button from the list items next to it.
    Button(
        onClick = { showCreateRoom.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SocialViolet),
    ) { Text("إنشاء غرفة", color = Color.White) }
}
