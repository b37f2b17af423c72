/*
 * Renders a form for a new room's title, description and join policy, bound to three MutableState
 * holders owned by the caller. Each field writes its edits straight into its holder, so nothing is
 * kept here and the caller sees every change. Text is clipped to a fixed length before it is
 * stored. The two chips share one policy string and act as a single choice.
 */
package network.nox.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun FormContent(
    newRoomTitle: MutableState<String>,
    newRoomDescription: MutableState<String>,
    newRoomPolicy: MutableState<String>,
) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        OutlinedTextField(
                            value = newRoomTitle.value,
                            onValueChange = { newRoomTitle.value = it.take(80) },
                            label = { Text(stringResource(R.string.room_title)) },
                            singleLine = true,
                            colors = studioFieldColors(),
                        )
                        // Multi-line field whose stored value is capped at 300 characters in the
                        // same way as the title.
                        OutlinedTextField(
                            value = newRoomDescription.value,
                            onValueChange = { newRoomDescription.value = it.take(300) },
                            label = { Text(stringResource(R.string.room_description)) },
                            singleLine = false,
                            colors = studioFieldColors(),
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(top = 12.dp),
                        ) {
                            // Selection comes from the policy string, so this chip is selected
                            // only while the value is exactly "open", and any value other than the
                            // two chip values leaves both chips unselected.
                            FilterChip(
                                selected = newRoomPolicy.value == "open",
                                onClick = { newRoomPolicy.value = "open" },
                                label = { Text(stringResource(R.string.room_policy_open)) },
                            )
                            // Clicking either chip overwrites the shared policy, so the other chip
                            // shows as deselected on the next recomposition.
                            FilterChip(
                                selected = newRoomPolicy.value == "approval",
                                onClick = { newRoomPolicy.value = "approval" },
                                label = { Text(stringResource(R.string.room_policy_approval)) },
                            )
                        }
                    }
}
