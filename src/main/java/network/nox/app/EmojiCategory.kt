package network.nox.app

/**
 * Private at top level, so only code in this file can use it.
 */
private data class EmojiCategory(val label: String, val items: List<String>)
