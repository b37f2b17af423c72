/*
 * Immutable data-class record of five string fields, compared and copied by value.
 */
package network.nox.app

data class MessageRequestRow(
    val id: String,
    val from: String,
    val to: String,
    val status: String,
    val note: String,
)
