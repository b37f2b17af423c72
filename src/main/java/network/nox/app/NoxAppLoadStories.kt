/*
 * Fetches story rows from NoxApi as a suspending call, authenticated by the session token held in
 * shared Compose state; errors from the call are not caught here.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class NoxAppLoadStories(
    private val sessionTokenState: MutableState<String>,
) : suspend (CoroutineScope) -> List<StoryRow> {
    /**
     * Reads the token at call time.
     */
    override suspend fun invoke(scope: CoroutineScope): List<StoryRow> = NoxApi.stories(sessionTokenState.value)
}
