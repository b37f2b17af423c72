/*
 * Fetches directory users matching the current query text, using the current session token.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

suspend fun fetchDirectoryUsers(directoryQuery: MutableState<String>, sessionToken: MutableState<String>): List<DirectoryUser> = NoxApi.users(directoryQuery.value, sessionToken.value)
