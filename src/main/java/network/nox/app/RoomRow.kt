/*
 * Holds one room's listing fields, including its member and request counts.
 */
package network.nox.app

data class RoomRow(
    val id: String, val title: String, val description: String,
    val joinPolicy: String, val members: Int, val requests: Int,
)
