package network.nox.app

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.test.StandardTestDispatcher

/** Starts stubs/backend.js once per test JVM on a free 127.0.0.1 port and points the app at it. */
object TestBackend {
    val url: String by lazy {
        val seed = File(javaClass.getResource("/seed.json")!!.toURI()).path
        val process = ProcessBuilder("node", "stubs/backend.js", "--port", "0", "--seed", seed).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine()!!.substringAfter("listening on ").trim()
        "http://127.0.0.1:$port".also {
            System.setProperty("nox.api.url", it)
            System.setProperty("nox.nodes.url", it)
        }
    }

    /** NoxApi's private base URL, for pointing it at a server that fails and back. */
    val apiBaseUrl = NoxApi::class.java.getDeclaredField("apiBaseUrl").apply { isAccessible = true }

    /** Signs in through the backend and keeps the session where the app restores it from. */
    fun storeSession(username: String, code: String): Triple<String, String, String> {
        url
        val account = NoxApi.login(username, code)
        EncryptedLocalStore(ApplicationProvider.getApplicationContext()).apply { open() }.also { store ->
            store.put("profile", "username", account.first.encodeToByteArray())
            store.put("profile", "account-id", account.second.encodeToByteArray())
            store.put("profile", "session-token", account.third.encodeToByteArray())
        }
        return account
    }

    /** A JSON request straight to the stand-in, for setting up what the app only reads. */
    fun post(path: String, body: String?, token: String = "", method: String = "POST"): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
    }
}

/**
 * The screens' coroutines resume on the main thread, as on a device. With the rule's default
 * dispatcher they resumed on the IO thread that ended their withContext, and the recomposer and a
 * frame's layout ran there too, racing the test's reads of the screen.
 */
@OptIn(ExperimentalTestApi::class)
fun createAppComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** Launches MainActivity and closes it after the test, so a failed test leaves no screen behind. */
class AppLauncher : org.junit.rules.ExternalResource() {
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { opened.add(it) }

    override fun after() = opened.forEach { it.close() }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) {
    try {
        waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val roots = onAllNodes(androidx.compose.ui.test.isRoot())
        for (i in 0 until roots.fetchSemanticsNodes().size) println("DEBUGTREE " + roots[i].printToString())
        throw AssertionError("'$text' never shown", e)
    }
}
