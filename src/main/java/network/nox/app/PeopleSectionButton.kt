/*
 * Renders a text button that closes the new-chat view and switches the section to "people".
 */
package network.nox.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PeopleSectionButton(showNewChat: MutableState<Boolean>, section: MutableState<String>) {
    TextButton(
        onClick = remember {
            {
                showNewChat.value = false
                section.value = "people"
            }
        },
    ) { Text("الأشخاص") }
}
