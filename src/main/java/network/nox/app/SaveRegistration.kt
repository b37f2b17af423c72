/*
 * Writes a registration's username, account id and access token as bytes into the encrypted
 * store's profile section.
 */
package network.nox.app

fun saveRegistration(localStore: EncryptedLocalStore, registration: RegistrationResult) {
    localStore.put("profile", "username", registration.username.encodeToByteArray())
    localStore.put("profile", "account-id", registration.accountId.encodeToByteArray())
    localStore.put("profile", "session-token", registration.accessToken.encodeToByteArray())
}
