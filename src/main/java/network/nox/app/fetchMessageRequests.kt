/*
 * Fetches message request rows from NoxApi with the current session token.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

suspend fun fetchMessageRequests(sessionToken: MutableState<String>): List<MessageRequestRow> = NoxApi.requests(sessionToken.value)
