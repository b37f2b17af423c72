/*
 * Joins the given room through NoxApi, reading the current user id and session token when called.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

internal suspend fun joinRoom(
    room: RoomRow,
    localUserId: MutableState<String>,
    sessionToken: MutableState<String>,
): String = NoxApi.joinRoom(room.id, localUserId.value, sessionToken.value)
