/*
 * Captures one user so that calling it passes that user to the open callback.
 */
package network.nox.app

internal class DirectoryOpenAction(
    private val onOpen: (DirectoryUser) -> Unit,
    private val user: DirectoryUser,
) : (() -> Unit) {
    override fun invoke() = onOpen(user)
}
