package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class NoxAppLoadStories(
    private val sessionTokenState: MutableState<String?>,
) : suspend CoroutineScope.() -> List<StoryRow> {
    /**
     * Reads the token at call time; a null token is passed through unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): List<StoryRow> = NoxApi.stories(sessionTokenState.value)
}
