/*
 * Keeps a local list of peer nodes from an HTTP node directory and hands it to onNodes. start
 * loads or creates a ten-character node id, publishes any cached list, then runs refresh on a
 * daemon thread until stop. Each refresh posts a heartbeat, fetches one directory page, and merges
 * it into the gzip-compressed JSON cache in the encrypted store. It then advances the stored page
 * index so that successive rounds walk through every page. On any failure the cached list is
 * published instead, so callers keep the last known peers.
 */
package network.nox.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONArray
import org.json.JSONObject

class NodeDiscovery(
    private val store: EncryptedLocalStore,
    private val onNodes: (List<PeerNode>) -> Unit,
) {
    private val idAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val idRandom = SecureRandom()
    /**
     * The nox.nodes.url system property overrides the built-in URL; the trailing slash is trimmed
     * because request appends paths starting with one.
     */
    private val endpoint = System.getProperty("nox.nodes.url", BuildConfig.NODE_DIRECTORY_URL).trimEnd('/')
    @Volatile private var nodeId = ""
    @Volatile private var failureCount = 0
    @Volatile private var stopped = false
    private var executor: ScheduledExecutorService? = null

    /**
     * A second start while running does nothing, because the executor reference doubles as the
     * running flag, guarded by the lock shared with stop.
     */
    @Synchronized fun start() {
        if (executor != null) return
        stopped = false
        val stored = store.get("node-directory", "uid")?.toString(Charsets.US_ASCII)
        // A stored id is reused only if it is exactly ten uppercase letters or digits; otherwise a
        // new one is drawn from SecureRandom and saved.
        nodeId = if (stored?.matches(Regex("[A-Z0-9]{10}")) == true) stored else buildString {
            repeat(10) { append(idAlphabet[idRandom.nextInt(idAlphabet.length)]) }
        }.also { store.put("node-directory", "uid", it.toByteArray(Charsets.US_ASCII)) }
        // The first directory page is derived from the node id so nodes spread across pages.
        if (store.get("node-directory", "page") == null) {
            // Masking the sign bit keeps the hash non-negative, so the first page is always
            // between 0 and 99.
            store.put("node-directory", "page", (nodeId.hashCode().and(Int.MAX_VALUE) % 100).toString().toByteArray(Charsets.US_ASCII))
        }
        publishCache()
        executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "nox-global-node-directory").apply { isDaemon = true } }
        // With an initial delay of 0 the first refresh runs at once; with a fixed delay the next
        // run waits 60 seconds after the previous one ends, so runs never overlap.
        executor?.scheduleWithFixedDelay({ if (!stopped) refresh() }, 0, 60, TimeUnit.SECONDS)
    }

    @Synchronized fun stop() {
        // Set before shutdown so that a refresh still in flight skips publish once it reaches that
        // check.
        stopped = true
        executor?.shutdownNow()
        executor = null
    }

    private fun refresh() {
        try {
            request("/api/nodes/heartbeat", "POST", JSONObject().put("nodeId", nodeId))
            val page = store.get("node-directory", "page")?.toString(Charsets.US_ASCII)?.toIntOrNull() ?: 0
            val body = request("/api/nodes?page=$page")
            val incoming = body.optJSONArray("nodes") ?: JSONArray()
            val merged = linkedMapOf<String, JSONObject>()
            // Cached entries go in first, so a directory entry with the same id replaces its
            // cached copy.
            decodeCache()?.forEach { merged[it.optString("nodeId")] = it }
            for (i in 0 until incoming.length()) {
                val node = incoming.optJSONObject(i) ?: continue
                val id = node.optString("nodeId")
                // Unparsable lastSeen text becomes 0, and the check below rejects that node, as
                // well as malformed ids and this node's own id.
                val seen = runCatching { Instant.parse(node.optString("lastSeen")).toEpochMilli() }.getOrDefault(0L)
                if (id.matches(Regex("[A-Z0-9]{10}")) && id != nodeId && seen > 0) merged[id] = JSONObject().put("nodeId", id).put("lastSeen", seen)
            }
            // Seven days in milliseconds (604,800,000); older entries drop out of the cache.
            val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            val fresh = merged.values.filter { it.optLong("lastSeen") >= cutoff }
                .sortedByDescending { it.optLong("lastSeen") }
                .take(100_000)
            store.put("node-directory", "peers", gzip(JSONArray(fresh).toString().toByteArray()))
            val count = body.optInt("pageCount", 1).coerceAtLeast(1)
            // Wraps around, e.g. page 39 with pageCount 40 becomes 0; a missing or non-positive
            // pageCount counts as 1, which keeps the page at 0.
            store.put("node-directory", "page", ((page + 1) % count).toString().toByteArray(Charsets.US_ASCII))
            failureCount = 0
            publish(fresh)
        } catch (e: Exception) {
            // Any exception from the heartbeat, the fetch or the store lands here, and the
            // unchanged cache is published again.
            failureCount = minOf(failureCount + 1, 6)
            publishCache()
        }
    }

    /**
     * Yields null when nothing is cached or when decompression or parsing fails; publishCache
     * treats that as an empty list.
     */
    private fun decodeCache(): List<JSONObject>? = runCatching {
        val encoded = store.get("node-directory", "peers") ?: return null
        val text = GZIPInputStream(ByteArrayInputStream(encoded)).bufferedReader().use { it.readText() }
        JSONArray(text).let { all -> (0 until all.length()).mapNotNull { all.optJSONObject(it) }.take(100_000) }
    }.getOrNull()

    private fun publishCache() = publish(decodeCache() ?: emptyList())

    private fun publish(nodes: List<JSONObject>) {
        if (stopped) return
        onNodes(nodes.sortedByDescending { it.optLong("lastSeen") }.take(250).map { node ->
            val active = System.currentTimeMillis() - node.optLong("lastSeen") < 90_000
            PeerNode(if (active) "عقدة نشطة" else "عقدة محفوظة", "Directory hint", 0, node.optString("nodeId"))
        })
    }

    private fun request(path: String, method: String = "GET", payload: JSONObject? = null): JSONObject {
        val connection = URL("$endpoint$path").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 7_000
            connection.setRequestProperty("Accept", "application/json")
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            }
            // A non-2xx status throws IllegalStateException, which refresh catches; the finally
            // block disconnects on both paths.
            if (connection.responseCode !in 200..299) error("Directory unavailable")
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        GZIPOutputStream(output).use { it.write(bytes) }
        return output.toByteArray()
    }
}
