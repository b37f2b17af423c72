/*
 * Checks EncryptedLocalStore under Robolectric's app context. Values written by one instance must
 * be read back by a fresh instance over the same files. No file under nox-store may hold a value
 * in plain text. A picked content-provider file and a recording must both become attachment
 * entries. Every test opens a new store() for its reads, so what it checks is what reached the
 * files.
 */
package network.nox.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EncryptedLocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each call builds and opens a new instance over the same filesDir, so a read here is a reread
     * from disk.
     */
    private fun store() = EncryptedLocalStore(context).apply { open() }

    @Test fun valuesRoundTripListByNamespaceAndSurviveAReopen() {
        store().apply {
            // Keys go in as b then a, yet list must return a then b, and only entries of the feed
            // namespace.
            put("feed", "b", "second".encodeToByteArray())
            put("feed", "a", "first".encodeToByteArray())
            put("profile", "a", "other".encodeToByteArray())
            saveJsonList("pins", listOf(DraftAttachment("1", "n", "صورة"))) { it.toJson() }
        }
        val reopened = store()
        assertEquals(listOf("a" to "first", "b" to "second"), reopened.list("feed").map { it.first to it.second.decodeToString() })
        assertEquals("other", reopened.get("profile", "a")!!.decodeToString())
        assertNull(reopened.get("profile", "missing"))
        // Rebuilding through toDraftAttachment must give an equal object, including the Arabic
        // kind.
        assertEquals(listOf(DraftAttachment("1", "n", "صورة")), reopened.loadJsonList("pins") { it.toDraftAttachment() })
    }

    @Test fun nothingIsStoredInPlainText() {
        store().put("profile", "session-token", "very-secret-token".encodeToByteArray())
        // Walks every file under filesDir/nox-store, so any index or metadata file is searched as
        // well as the value files.
        val files = File(context.filesDir, "nox-store").walk().filter { it.isFile }.toList()
        assertTrue(files.isNotEmpty())
        // Ciphertext is not valid UTF-8, so decoding is lenient; only the token's absence matters.
        files.forEach { assertFalse(it.readBytes().decodeToString(throwOnInvalidSequence = false).contains("very-secret-token")) }
    }

    @Test fun importsAPickedFileAndARecording() {
        // Registers PickedFiles under the picked authority so the resolver can query its type and
        // display name.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val uri = Uri.parse("content://picked/photo")
        // The shadow resolver serves these bytes for the uri, while the provider answers the type
        // and name queries.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(PickedFiles.BYTES))
        val picked = store().importAttachment(context, uri)
        // An image/png file must get the image kind and keep the provider's display name.
        assertEquals("صورة" to "holiday.png", picked.kind to picked.name)
        assertArrayEquals(PickedFiles.BYTES, store().get("attachments", picked.id))

        val recording = File(context.cacheDir, "voice.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val voice = store().importRecording(recording)
        assertEquals("صوت", voice.kind)
        // Importing a recording takes it into the store, so the cache file must be gone
        // afterwards.
        assertFalse(recording.exists())
        assertArrayEquals(byteArrayOf(1, 2, 3), store().get("attachments", voice.id))
    }

    /**
     * Only getType and the one-row DISPLAY_NAME cursor carry data; insert, delete and update do
     * nothing.
     */
    class PickedFiles : ContentProvider() {
        companion object { val BYTES = "png-bytes".encodeToByteArray() }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("holiday.png")) }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
