package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class NoxAppLoadRooms(
    private val sessionTokenState: MutableState<String?>,
) : suspend CoroutineScope.() -> List<RoomRow> {
    /**
     * Reads the token at call time; a null token is passed through unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): List<RoomRow> = NoxApi.rooms(sessionTokenState.value)
}
