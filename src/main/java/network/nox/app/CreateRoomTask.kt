/*
 * Creates a room through NoxApi off the main thread, then reloads the room list with the same
 * session token and clears the form and dialog flag. Any exception stops these steps and shows its
 * message, or a fallback text, in feedback.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createRoomTask(
    newRoomTitle: MutableState<String>,
    newRoomDescription: MutableState<String>,
    newRoomPolicy: MutableState<String>,
    sessionToken: MutableState<String>,
    rooms: MutableState<List<RoomRow>>,
    showCreateRoom: MutableState<Boolean>,
    feedback: MutableState<String>,
) { try {
    withContext(Dispatchers.IO) { NoxApi.createRoom(newRoomTitle.value, newRoomDescription.value, newRoomPolicy.value, sessionToken.value) }
    // This runs only after creation succeeds, so if the reload throws, the room exists but the
    // form stays open with an error shown.
    rooms.value = withContext(Dispatchers.IO) { NoxApi.rooms(sessionToken.value) }
    newRoomTitle.value = ""; newRoomDescription.value = ""; showCreateRoom.value = false
    feedback.value = "تم إنشاء الغرفة"
} catch (error: Exception) { feedback.value = error.message ?: "تعذّر إنشاء الغرفة" } }
