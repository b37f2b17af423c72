/*
 * Holds one chat message: sender, text and time strings, plus optional id.
 */
package network.nox.app

data class ChatMessage(
    val sender: String,
    val text: String,
    val time: String,
    val id: String = ""
)
