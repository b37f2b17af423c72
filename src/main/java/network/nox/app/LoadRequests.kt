/*
 * Fetches message request rows from NoxApi using the session token's current value.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

fun loadRequests(sessionToken: MutableState<String>): List<MessageRequestRow> =
    NoxApi.requests(sessionToken.value)
