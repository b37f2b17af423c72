/*
 * Registers a new account through NoxApi without sending any session token.
 */
package network.nox.app

internal suspend fun registerAccount(username: String, displayName: String, gender: String): RegistrationResult =
    NoxApi.register(username, displayName, gender)
