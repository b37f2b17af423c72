/*
 * Captures one user so that calling it passes that user to the request callback.
 */
package network.nox.app

internal class DirectoryRequestAction(
    private val onRequest: (DirectoryUser) -> Unit,
    private val user: DirectoryUser,
) : (() -> Unit) {
    override fun invoke() = onRequest(user)
}
