/*
 * Holds a peer's service name, host, port and identity string as one value.
 */
package network.nox.app

data class PeerNode(
    val service: String,
    val host: String,
    val port: Int,
    val identity: String
)
