/*
 * Joins a room from a button-style callback: invoking it launches a coroutine in the given scope
 * that runs joinRoom off the main thread, maps its result to a status message, then reloads the
 * room list with the same session token. Any exception from either step replaces the status with a
 * failure message.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class JoinRoomLauncher(
    private val scope: CoroutineScope,
    private val room: RoomRow,
    private val localUserIdState: MutableState<String>,
    private val sessionTokenState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val roomsState: MutableState<List<RoomRow>>
) : () -> Unit {
    override fun invoke() {
        launchJoin()
    }

    private fun launchJoin() {
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    joinRoom(room, localUserIdState, sessionTokenState)
                }
                // Only "joined" and "pending_approval" get their own messages; any other result
                // string falls to the already-a-member message.
                statusState.value = when (result) {
                    "joined" -> "انضممت للغرفة"
                    "pending_approval" -> "طلب الانضمام بانتظار المشرف"
                    else -> "أنت عضو بالغرفة"
                }
                // Runs only after the join call returned, so a failing reload overwrites the
                // success status just set with the failure message.
                roomsState.value = withContext(Dispatchers.IO) { loadRooms(sessionTokenState) }
            } catch (_: Exception) {
                statusState.value = "تعذّر تحديث طلب الانضمام"
            }
        }
    }
}
