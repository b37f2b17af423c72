/*
 * Fetches directory users from NoxApi, reading the session token once per call.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

private suspend fun fetchUsers(sessionToken: MutableState<String>): List<DirectoryUser> =
    NoxApi.users("", sessionToken.value)
