package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class NoxAppLoadChats(
    private val sessionTokenState: MutableState<String?>,
) : suspend CoroutineScope.() -> List<ChatRow> {
    /**
     * Reads the token at call time; a null token is passed through unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ChatRow> = NoxApi.chats(sessionTokenState.value)
}
