package network.nox.app

/**
 * kind is free text; this type enforces no fixed set of values.
 */
data class DraftAttachment(
    val id: String,
    val name: String,
    val kind: String
)
