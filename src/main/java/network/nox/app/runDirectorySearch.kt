/*
 * Runs a directory search on the IO dispatcher, stores the results and reports their count as
 * feedback text.
 */
package network.nox.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runDirectorySearch(
    directoryQuery: MutableState<String>,
    sessionToken: MutableState<String>,
    directory: MutableState<List<DirectoryUser>>,
    feedback: MutableState<String>,
) {
    try {
        // If the fetch throws, the previous results stay and failure text is shown instead.
        directory.value = withContext(Dispatchers.IO) { fetchDirectoryUsers(directoryQuery, sessionToken) }
        feedback.value = "النتائج: ${directory.value.size}"
    } catch (e: Exception) {
        feedback.value = "تعذّر البحث"
    }
}
