/*
 * Checks pure model rules: the SocialPost codec round trip, how RemoteAppConfig filters
 * server-sent tabs, and the helpers that suggest tags, a feeling and mentions.
 */
package network.nox.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test fun socialPostCodecRoundTripsTheMergedPost() {
        // Every field is filled, including a comment, poll counts and a chosen option, so any
        // field the codec drops breaks equality.
        val post = SocialPost(
            "p1", "alice", "نص", listOf("منشور", "استطلاع"), listOf(DraftAttachment("a1", "x.png", "صورة")), listOf("@bob"),
            "متحمس", "سؤال؟", listOf("نعم", "لا"), listOf(SocialComment("c1", "bob", "رد", "alice", "2026-01-02T10:00:00Z")),
            3, true, true, "2026-01-01T00:00:00Z", mapOf("نعم" to 2, "لا" to 1), "نعم",
        )
        assertEquals(post, SocialPostCodec.decode(SocialPostCodec.encode(post)))
    }

    @Test fun remoteConfigKeepsOnlyKnownEnabledTabs() {
        val config = RemoteAppConfig.fromJson(JSONObject("""{"noticeAr":"مرحبا","maintenance":true,
            "features":{"reels":false},
            "tabs":[{"id":"feed","labelAr":"الخلاصة"},{"id":"reels","labelAr":"ريلز"},{"id":"wallet","labelAr":"محفظة"},{"id":"rooms","labelAr":" "}]}"""))
        // reels is dropped because features disables it and wallet because its id is not a known
        // tab. The blank label of rooms falls back to the id.
        assertEquals(listOf(RemoteTab("feed", "الخلاصة"), RemoteTab("rooms", "rooms")), config.tabs)
        assertEquals("مرحبا" to true, config.notice to config.maintenance)
    }

    @Test fun remoteConfigWithNoUsableTabFallsBackToTheDefaults() {
        // Feed is disabled and nope is unknown, so no tab survives and the defaults are used.
        val config = RemoteAppConfig.fromJson(JSONObject("""{"features":{"feed":false},"tabs":[{"id":"feed"},{"id":"nope"}]}"""))
        assertEquals(defaultRemoteTabs(), config.tabs)
        assertEquals(7, config.tabs.size)
    }

    @Test fun socialHelpersSuggestTagsFeelingsAndMentions() {
        // Blank text yields the full list of eight suggestions.
        assertEquals(8, socialTypeSuggestions(" ").size)
        assertEquals(listOf("مطاعم", "ولائم", "سهرات"), socialTypeSuggestions("أفضل مطاعم شهيرة"))
        // Text that matches no keyword still yields three fallback suggestions.
        assertEquals(listOf("تجارة إلكترونية", "اقتصاد ريدي", "خدمات منزلية"), socialTypeSuggestions("لا شيء"))
        assertEquals("متحمس", socialFeeling("", "عائلة تقنية"))
        assertEquals("", socialFeeling("سارة", "مرحبا"))
        // Only candidates mentioned with @ in the text come back, without the @; blank candidates
        // are skipped.
        assertEquals(listOf("omar"), socialMentions(listOf("@omar", "sara", " "), "أهلًا\n@omar"))
    }
}
