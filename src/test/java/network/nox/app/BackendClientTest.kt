/*
 * Checks how NoxApi reports errors and guards requests, and how NodeDiscovery refreshes, publishes
 * and caches the node directory. It runs against the seeded backend from TestBackend and against a
 * local HttpServer that returns a wrong content type or a 404. NoxApi and TestBackend's process
 * are shared by every test in the JVM. So each test that repoints NoxApi's private base URL or the
 * nox.nodes.url property puts it back in a finally block.
 */
package network.nox.app

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NoxApi's and NodeDiscovery's rules, against the stand-in and a server that answers badly. */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    /**
     * Reading the lazy url starts the backend and sets the nox.api.url and nox.nodes.url
     * properties before any test calls NoxApi.
     */
    @Before fun backend() { TestBackend.url }

    /**
     * Runs the block and returns the message of whatever it throws, or null if it completes, so
     * each assertion compares the exact user-facing text.
     */
    private fun message(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun theBackendsErrorTextReachesTheCaller() {
        // The seeded backend rejects this registration, and its error text must reach the caller
        // unchanged rather than a generic message.
        assertEquals("اسم المستخدم مستخدم", message { NoxApi.register("alice", "", "") })
    }

    @Test fun badAnswersGiveTheirMessagesAndAReportNeedsAToken() {
        val hits = AtomicInteger()
        // Port 0 lets the system pick a free port, read back below through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                hits.incrementAndGet()
                // Bootstrap gets status 200 with an HTML type, so NoxApi must reject it for its
                // content type. Every other path gets 404, so that error names only the status.
                val (status, type) = if (exchange.requestURI.path == "/api/bootstrap") 200 to "text/html" else 404 to "text/plain"
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(status, 0)
                exchange.responseBody.use { it.write("<html>oops</html>".toByteArray()) }
            }
            start()
        }
        val field = TestBackend.apiBaseUrl
        field.set(NoxApi, "http://127.0.0.1:${server.address.port}")
        try {
            assertEquals("استجابة غير صالحة من الخادم (HTTP 200, text/html)", message { NoxApi.bootstrap() })
            assertEquals("مسار API غير موجود (HTTP 404)", message { NoxApi.rooms("token") })
            // Reset so the following check counts only requests caused by report.
            hits.set(0)
            assertEquals("سجّل الدخول لإرسال البلاغ", message { NoxApi.report("", "post", "p1", "spam") })
            // With a blank token, report must fail before sending anything, so the server sees
            // zero hits.
            assertEquals(0, hits.get())
        } finally {
            field.set(NoxApi, TestBackend.url)
            server.stop(0)
        }
    }

    @Test fun setApiBaseUrlTakesOnlyHttpsOnTheConfiguredHost() {
        val field = TestBackend.apiBaseUrl
        try {
            NoxApi.setApiBaseUrl("http://127.0.0.1:9")
            NoxApi.setApiBaseUrl("https://elsewhere.example")
            assertEquals(TestBackend.url, field.get(NoxApi))
            NoxApi.setApiBaseUrl("https://127.0.0.1:9")
            assertEquals("https://127.0.0.1:9", field.get(NoxApi))
        } finally {
            field.set(NoxApi, TestBackend.url)
        }
    }

    /**
     * Registers 55 extra nodes, AAAAAAAA01 to AAAAAAAA55, by heartbeat before discovery starts,
     * then checks the published list, the device's own heartbeat, the page cursor and the gzip
     * cache. Finally it checks that an unreachable directory still publishes the cached peers.
     */
    @Test fun aRefreshSendsItsHeartbeatPublishesPeersAndCachesThemThenAFailureShowsTheCache() {
        (1..55).forEach { TestBackend.post("/api/nodes/heartbeat", """{"nodeId":"AAAAAAAA${"%02d".format(it)}"}""") }
        val store = EncryptedLocalStore(ApplicationProvider.getApplicationContext()).apply { open() }
        // Seeds the page cursor at 0, so after one refresh it must read 1 % pageCount.
        store.put("node-directory", "page", "0".toByteArray())
        val published = CopyOnWriteArrayList<List<PeerNode>>()
        val discovery = NodeDiscovery(store) { published.add(it) }
        discovery.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Discovery publishes from its own thread, so this polls every 50 ms for up to 10 s.
        while (published.none { list -> list.any { it.identity == "AAAAAAAA01" } } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        discovery.stop()
        assertTrue(published.last().any { it.identity == "AAAAAAAA01" && it.service == "عقدة نشطة" })
        // The id discovery saved under uid must appear on some directory page, which shows its
        // heartbeat reached the backend.
        val ownId = store.get("node-directory", "uid")!!.decodeToString()
        val directory = JSONObject(TestBackend.post("/api/nodes?page=0", null, method = "GET"))
        val allIds = (0 until directory.getInt("pageCount")).flatMap { page ->
            val nodes = JSONObject(TestBackend.post("/api/nodes?page=$page", null, method = "GET")).getJSONArray("nodes")
            (0 until nodes.length()).map { nodes.getJSONObject(it).getString("nodeId") }
        }
        assertTrue(ownId in allIds)
        // With one page the cursor wraps to 0; with three pages, 1 % 3 gives 1.
        assertEquals((1 % directory.getInt("pageCount")).toString(), store.get("node-directory", "page")!!.decodeToString())
        // The peers entry holds a gzip-compressed JSON array of node objects.
        val cached = JSONArray(GZIPInputStream(store.get("node-directory", "peers")!!.inputStream()).bufferedReader().readText())
        assertTrue((0 until cached.length()).any { cached.getJSONObject(it).getString("nodeId") == "AAAAAAAA01" })

        // Nothing listens on port 1, so every directory fetch fails.
        System.setProperty("nox.nodes.url", "http://127.0.0.1:1")
        val afterFailure = CopyOnWriteArrayList<List<PeerNode>>()
        try {
            val offline = NodeDiscovery(store) { afterFailure.add(it) }
            offline.start()
            val until = System.currentTimeMillis() + 10_000
            // Waits for two publications while the directory is unreachable, each of which must
            // still list the cached peer.
            while (afterFailure.size < 2 && System.currentTimeMillis() < until) Thread.sleep(50)
            offline.stop()
        } finally {
            System.setProperty("nox.nodes.url", TestBackend.url)
        }
        assertEquals(2, afterFailure.size)
        assertTrue(afterFailure.all { list -> list.any { it.identity == "AAAAAAAA01" } })
        // The failed refresh must leave the cursor where the successful one left it.
        assertEquals((1 % directory.getInt("pageCount")).toString(), store.get("node-directory", "page")!!.decodeToString())
    }
}
