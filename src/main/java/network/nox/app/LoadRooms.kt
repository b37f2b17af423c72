/*
 * Fetches the room list from NoxApi using the current session token.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

internal suspend fun loadRooms(sessionToken: MutableState<String>): List<RoomRow> =
    NoxApi.rooms(sessionToken.value)
