package network.nox.app

/** The signed-in account as the profile section shows it. */
data class UserSession(
    val token: String,
    val fullName: String,
    val email: String = "",
    val role: String = "",
    val roleTitle: String = "",
    val platformWallet: String? = null,
)
