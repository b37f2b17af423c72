/*
 * Registers an account on the IO dispatcher and reports the outcome through a callback.
 */
package network.nox.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerAndReport(username: String, displayName: String, gender: String, done: (RegistrationResult?, String) -> Unit) {
    // On success the callback gets an empty string; on failure it gets null with the exception
    // message or fallback text.
    try { done(withContext(Dispatchers.IO) { registerAccount(username, displayName, gender) }, "") } catch (e: Exception) { done(null, e.message ?: "تعذّر إنشاء الحساب") }
}
