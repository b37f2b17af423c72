package network.nox.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job of the app, through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule val rule = createAppComposeRule()
    @get:Rule val app = AppLauncher()

    @Before fun backend() { TestBackend.url }

    private fun launchAs(username: String, code: String): Triple<String, String, String> {
        val account = TestBackend.storeSession(username, code)
        app.launch()
        rule.waitForText("NOX  @$username")
        return account
    }

    private fun click(text: String) {
        rule.waitForText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun bobToken() = NoxApi.login("bob", "NOX-BOB0-0000-0002").third

    @Test fun feedLikesCommentsVotesAndReports() {
        val body = "سؤال اليوم ${System.nanoTime()}"
        TestBackend.post("/api/posts", JSONObject().put("body", body).put("pollQuestion", "قهوة أم شاي؟")
            .put("pollOptions", org.json.JSONArray(listOf("قهوة", "شاي"))).toString(), bobToken())
        val token = launchAs("alice", "NOX-ALIC-E000-0001").third
        rule.waitForText(body)
        click("♡ 0")
        click("💜 1")
        click("◯ 0")
        rule.onNodeWithText("اكتب تعليقك…").performTextInput("رأيي قهوة")
        click("➤")
        rule.waitForText("◯ 1")
        click("قهوة")
        rule.waitForText("100%")
        val post = NoxApi.posts(token).first { it.body == body }
        assertTrue(post.liked)
        assertEquals("رأيي قهوة", post.comments.single().text)
        assertEquals("قهوة", post.myPollVote)
        click("⚑ إبلاغ")
        click("إرسال البلاغ")
        rule.waitForText("تم تسجيل البلاغ")
    }

    @Test fun publishRefusesAnEmptyPostThenPublishesAPoll() {
        val token = launchAs("carol", "NOX-CARO-L000-0003").third
        click("منشور جديد")
        click("نشر")
        rule.waitForText("أضف نصًا أو وسيطًا أو استطلاعًا أولًا")
        click("☺ إيموجي")
        rule.waitForText("رمزًا · 10 فئات", substring = true)
        click("😀")
        click("@ منشن")
        click("@raven")
        click("شعور")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("منشور كارول")
        click("استطلاع")
        rule.onNodeWithText("السؤال").performTextInput("أي يوم؟")
        rule.onNodeWithText("الخيار 1").performTextInput("السبت")
        rule.onNodeWithText("الخيار 2").performTextInput("الأحد")
        click("نشر")
        rule.waitForText("▥  أي يوم؟")
        val post = NoxApi.posts(token).first { it.body.contains("منشور كارول") }
        assertEquals(listOf("السبت", "الأحد"), post.pollOptions)
        assertEquals(listOf("@raven") to "متحمس", post.mentions to post.feeling)
        assertTrue(post.body.contains("😀") && post.body.contains("@raven"))
    }

    @Test fun reelsListLikeAndReport() {
        val body = "ريل ${System.nanoTime()}"
        TestBackend.post("/api/posts", JSONObject().put("body", body).put("reel", true).toString(), bobToken())
        val token = launchAs("alice", "NOX-ALIC-E000-0001").third
        click("ريلز")
        rule.waitForText(body)
        click("♡\n0")
        rule.waitForText("💜\n1")
        assertTrue(NoxApi.posts(token).first { it.body == body }.liked)
        click("⚑\nإبلاغ")
        rule.waitForText("تم تسجيل البلاغ")
    }

    @Test fun chatsOpenReadReportAndNewChatSaysWhy() {
        launchAs("alice", "NOX-ALIC-E000-0001")
        click("المحادثات")
        click("فريق NOX")
        rule.waitForText("أهلًا أليس  10:15")
        click("⚑")
        rule.waitForText("تم تسجيل البلاغ")
        click("إبلاغ عن المحادثة")
        click("رجوع")
        click("محادثة جديدة")
        rule.waitForText("Conversation creation is disabled until an encrypted session is available")
        click("الأشخاص")
        rule.waitForText("ابحث عن شخص")
    }

    @Test fun storiesAreListed() {
        launchAs("alice", "NOX-ALIC-E000-0001")
        click("القصص")
        rule.waitForText("قصة · صورة")
    }

    @Test fun roomsCreateAndJoin() {
        val tag = System.nanoTime().toString()
        TestBackend.post("/api/rooms", JSONObject().put("title", "مفتوحة $tag").put("description", "").put("joinPolicy", "open").toString(), bobToken())
        TestBackend.post("/api/rooms", JSONObject().put("title", "مغلقة $tag").put("description", "").put("joinPolicy", "approval").toString(), bobToken())
        val token = launchAs("carol", "NOX-CARO-L000-0003").third
        click("الغرف")
        click("إنشاء غرفة")
        rule.onNodeWithText("اسم الغرفة").performTextInput("غرفتي $tag")
        rule.onNodeWithText("وصف الغرفة").performTextInput("للتجربة")
        click("إنشاء")
        rule.waitForText("تم إنشاء الغرفة")
        rule.waitForText("غرفتي $tag")
        for ((title, answer) in listOf("مفتوحة" to "انضممت للغرفة", "مغلقة" to "طلب الانضمام بانتظار المشرف", "غرفتي" to "أنت عضو بالغرفة")) {
            val nodes = rule.onAllNodesWithText("انضمام").fetchSemanticsNodes().size
            val rooms = NoxApi.rooms(token)
            rule.onAllNodesWithText("انضمام")[rooms.indexOfFirst { it.title == "$title $tag" }.also { assertTrue(it in 0 until nodes) }].performClick()
            rule.waitForText(answer)
        }
    }

    @Test fun peopleSearchRequestReportAndBlock() {
        val dina = NoxApi.register("p${System.nanoTime() % 100000000}", "Dina People", "female")
        val token = launchAs("alice", "NOX-ALIC-E000-0001").third
        click("الأشخاص")
        rule.onNodeWithText("ابحث عن شخص").performTextInput("dina people")
        click("بحث")
        rule.waitForText("Dina People")
        click("طلب")
        rule.waitForText("أُرسل طلب مراسلة إلى @${dina.username}")
        click("الملف")
        click("إبلاغ")
        rule.waitForText("تم تسجيل البلاغ")
        click("حظر")
        rule.waitForText("ابحث عن شخص")
        assertTrue(NoxApi.users("dina people", token).isEmpty())
    }

    @Test fun requestsAcceptOpensAChatAndDeclineCloses() {
        val erin = NoxApi.register("e${System.nanoTime() % 100000000}", "Erin", "")
        val fay = NoxApi.register("f${System.nanoTime() % 100000000}", "Fay", "")
        val (_, carolId, carolToken) = NoxApi.login("carol", "NOX-CARO-L000-0003")
        // Carol's own outgoing request comes first and is not listed.
        NoxApi.requestContact(carolId, NoxApi.register("g${System.nanoTime() % 100000000}", "Gil", "").accountId, carolToken)
        NoxApi.requestContact(erin.accountId, carolId, erin.accessToken)
        NoxApi.requestContact(fay.accountId, carolId, fay.accessToken)
        val token = launchAs("carol", "NOX-CARO-L000-0003").third
        click("الطلبات")
        rule.waitForText("@${erin.username}")
        rule.onNodeWithText("@carol").assertDoesNotExist()
        click("قبول")
        rule.waitForText("accepted", substring = true)
        assertTrue(NoxApi.requests(token).any { it.from == erin.username && it.status == "accepted" })
        click("رفض")
        rule.waitUntil(10_000) { NoxApi.requests(token).any { it.from == fay.username && it.status == "declined" } }
        click("المحادثات")
        rule.waitForText(erin.username)
    }

    @Test fun discoveredPeersAreShown() {
        // Nodes are paged by id, so this peer is on the first page that the store is set to.
        TestBackend.post("/api/nodes/heartbeat", """{"nodeId":"0PEER00001"}""")
        EncryptedLocalStore(ApplicationProvider.getApplicationContext()).apply { open() }.put("node-directory", "page", "0".toByteArray())
        launchAs("alice", "NOX-ALIC-E000-0001")
        rule.waitForText("0PEER00001", substring = true)
    }

    @Test fun studioKeepsALocalPostAcrossRestarts() {
        val scenario = app.launch().also { TestBackend.storeSession("alice", "NOX-ALIC-E000-0001") }
        scenario.recreate()
        click("الاستوديو")
        click("ماذا يدور في رأسك؟")
        rule.onAllNodesWithText("ماذا يدور في رأسك؟")[1].performTextInput("مسودتي المحلية")
        click("نشر")
        rule.waitForText("تم حفظ منشورك داخل مخزن التطبيق المشفر.")
        click("تثبيت")
        scenario.recreate()
        click("الاستوديو")
        rule.waitForText("مسودتي المحلية")
        rule.waitForText("📌 مسودتي المحلية")
    }

    @Test fun accountUpdatesTheEmailAndLogsOut() {
        val scenario = app.launch().also { TestBackend.storeSession("bob", "NOX-BOB0-0000-0002") }
        scenario.recreate()
        click("حسابي")
        click("تعديل")
        rule.onNodeWithText("الإيميل").performTextInput("bob@nox.example")
        click("حفظ الإيميل وكلمة المرور")
        rule.waitForText("تم تحديث الحسابات بنجاح")
        click("تسجيل الخروج")
        rule.waitForText("ابدأ الآن  →")
        scenario.recreate()
        rule.waitForText("ابدأ الآن  →")
    }

    @Test fun remoteConfigTabsAndNoticeAndTheStoredCopyAtTheNextStart() {
        val scenario = app.launch().also { TestBackend.storeSession("alice", "NOX-ALIC-E000-0001") }
        scenario.recreate()
        rule.waitForText("تنبيه من الخادم")
        rule.waitForText("الخدمة في وضع الصيانة")
        assertTrue(rule.onAllNodesWithText("المحفظة").fetchSemanticsNodes().isEmpty())
        val field = TestBackend.apiBaseUrl
        field.set(NoxApi, "http://127.0.0.1:1")
        try {
            scenario.recreate()
            rule.waitForText("تنبيه من الخادم")
        } finally {
            field.set(NoxApi, TestBackend.url)
        }
    }
}
