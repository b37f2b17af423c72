/*
 * A no-argument callback that, when invoked, writes its fixed chat row into the shared selection
 * state.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

internal class SelectChatAction(
    private val chat: ChatRow,
    private val selectedState: MutableState<ChatRow?>
) : () -> Unit {
    override fun invoke() {
        select()
    }

    private fun select() {
        selectedState.value = chat
    }
}
