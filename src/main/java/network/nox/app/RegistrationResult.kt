/*
 * Groups the username, account id, access token and recovery code of one registration.
 */
package network.nox.app

data class RegistrationResult(
    val username: String,
    val accountId: String,
    val accessToken: String,
    val recoveryCode: String,
)
