/*
 * Holds the app's remote settings and builds them from JSON. fromJson keeps only known, enabled
 * tab entries. Missing values fall back to the same defaults as the constructor. If no tab entry
 * survives, it uses the seven default tabs.
 */
package network.nox.app

import org.json.JSONObject

data class RemoteAppConfig(
    val revision: String = "local",
    val apiBaseUrl: String = "https://social-api.example",
    val maintenance: Boolean = false,
    val notice: String = "",
    val tabs: List<RemoteTab> = defaultRemoteTabs(),
) {
    companion object {
        fun fromJson(json: JSONObject): RemoteAppConfig {
            val validIds = setOf("feed", "reels", "chats", "stories", "rooms", "people", "requests")
            val features = json.optJSONObject("features") ?: JSONObject()
            val freeTabs = json.optJSONArray("tabs")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val item = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = item.optString("id")
                    // An entry is dropped if it is not an object, its id is unknown, or features
                    // sets that id to false. A missing feature flag counts as enabled, so
                    // {"reels":false} removes only reels.
                    if (id !in validIds || !features.optBoolean(id, true)) return@mapNotNull null
                    // A blank or absent labelAr falls back to the id, so {"id":"feed"} becomes
                    // RemoteTab("feed", "feed").
                    RemoteTab(id, item.optString("labelAr").ifBlank { id })
                }
            }.orEmpty()
            return RemoteAppConfig(
                revision = json.optString("revision", "local"),
                apiBaseUrl = json.optString("apiBaseUrl", "https://social-api.example"),
                maintenance = json.optBoolean("maintenance", false),
                notice = json.optString("noticeAr", ""),
                tabs = freeTabs.ifEmpty { defaultRemoteTabs() },
            )
        }
    }
}

data class RemoteTab(val id: String, val label: String)

/** The seven sections the app knows, in the order they are shown. */
fun defaultRemoteTabs(): List<RemoteTab> = listOf(
    RemoteTab("feed", "الرئيسية"),
    RemoteTab("reels", "ريلز"),
    RemoteTab("chats", "المحادثات"),
    RemoteTab("stories", "القصص"),
    RemoteTab("rooms", "الغرف"),
    RemoteTab("people", "الأشخاص"),
    RemoteTab("requests", "الطلبات"),
)
