/*
 * Defines a labelled group of emoji and a fixed list of ten such groups, each with an Arabic label
 * and its emoji.
 */
package network.nox.app

/**
 * Internal, so the studio's emoji library can list the categories below.
 */
internal data class EmojiCategory(val label: String, val items: List<String>)

/**
 * List order sets the order of the categories; items are Strings rather than Chars because many
 * emoji need more than one UTF-16 unit, such as a surrogate pair or a trailing variation selector.
 */
internal val emojiCategories = listOf(
    EmojiCategory("وجوه", listOf("😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😴", "😢", "😡")),
    EmojiCategory("إيماءات", listOf("👍", "👎", "👏", "🙌", "🙏", "👋", "✌️", "🤝", "💪", "👌")),
    EmojiCategory("قلوب", listOf("❤️", "💜", "💙", "💚", "💛", "🧡", "🖤", "🤍", "💔", "💖")),
    EmojiCategory("حيوانات", listOf("🐱", "🐶", "🦁", "🐴", "🐪", "🦅", "🐟", "🦋")),
    EmojiCategory("طبيعة", listOf("🌙", "⭐", "☀️", "🌧️", "🌴", "🌹", "🌵", "🌊")),
    EmojiCategory("طعام", listOf("☕", "🍵", "🍞", "🍕", "🍔", "🍉", "🍇", "🍰")),
    EmojiCategory("أنشطة", listOf("⚽", "🏀", "🎮", "🎨", "🎵", "🎬", "📚", "🏆")),
    EmojiCategory("سفر", listOf("✈️", "🚗", "🚀", "🏠", "🕌", "🏙️", "🗺️", "⛺")),
    EmojiCategory("أشياء", listOf("📱", "💻", "🔒", "🔑", "💡", "📷", "🎁", "⏰")),
    EmojiCategory("رموز", listOf("✅", "❌", "⚠️", "🔥", "✨", "💯", "➕", "❓")),
)
