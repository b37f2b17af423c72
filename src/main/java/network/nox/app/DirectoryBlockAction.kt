/*
 * Captures one user so that calling it passes that user to the block callback.
 */
package network.nox.app

internal class DirectoryBlockAction(
    private val onBlock: (DirectoryUser) -> Unit,
    private val user: DirectoryUser,
) : (() -> Unit) {
    override fun invoke() = onBlock(user)
}
