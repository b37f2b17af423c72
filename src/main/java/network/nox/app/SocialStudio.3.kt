package network.nox.app

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readBody(body: MutableState<String>): String = body.value

private fun writeBody(body: MutableState<String>, value: String) {
    body.value = value
}

private fun readSelectedTypes(selectedTypes: MutableState<Set<String>>): Set<String> = selectedTypes.value

private fun writeSelectedTypes(selectedTypes: MutableState<Set<String>>, value: Set<String>) {
    selectedTypes.value = value
}

private fun readAttachments(attachments: MutableState<List<DraftAttachment>>): List<DraftAttachment> = attachments.value

private fun writeAttachments(attachments: MutableState<List<DraftAttachment>>, value: List<DraftAttachment>) {
    attachments.value = value
}

private fun readMentions(mentions: MutableState<List<String>>): List<String> = mentions.value

private fun writeMentions(mentions: MutableState<List<String>>, value: List<String>) {
    mentions.value = value
}

private fun readFeeling(feeling: MutableState<String>): String = feeling.value

private fun writeFeeling(feeling: MutableState<String>, value: String) {
    feeling.value = value
}

private fun readPollQuestion(pollQuestion: MutableState<String>): String = pollQuestion.value

private fun writePollQuestion(pollQuestion: MutableState<String>, value: String) {
    pollQuestion.value = value
}

private fun readPollOptions(pollOptions: MutableState<List<String>>): List<String> = pollOptions.value

private fun writePollOptions(pollOptions: MutableState<List<String>>, value: List<String>) {
    pollOptions.value = value
}

private fun readIsReel(isReel: MutableState<Boolean>): Boolean = isReel.value

private fun writeIsReel(isReel: MutableState<Boolean>, value: Boolean) {
    isReel.value = value
}

private fun readShowEmoji(showEmoji: MutableState<Boolean>): Boolean = showEmoji.value

private fun writeShowEmoji(showEmoji: MutableState<Boolean>, value: Boolean) {
    showEmoji.value = value
}

private fun readShowMention(showMention: MutableState<Boolean>): Boolean = showMention.value

private fun writeShowMention(showMention: MutableState<Boolean>, value: Boolean) {
    showMention.value = value
}

private fun readRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun writeRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun readRecorder(recorder: MutableState<MediaRecorder?>): MediaRecorder? = recorder.value

private fun writeRecorder(recorder: MutableState<MediaRecorder?>, value: MediaRecorder?) {
    recorder.value = value
}

private fun readRecorderFile(recorderFile: MutableState<File?>): File? = recorderFile.value

private fun writeRecorderFile(recorderFile: MutableState<File?>, value: File?) {
    recorderFile.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readError(error: MutableState<String>): String = error.value

private fun writeError(error: MutableState<String>, value: String) {
    error.value = value
}

private fun addFiles(scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, localStore: EncryptedLocalStore, attachments: MutableState<List<DraftAttachment>>, selectedTypes: MutableState<Set<String>>, error: MutableState<String>, uris: List<Uri>) {
    // Appends the prepared files to the draft while busy is true. Busy is cleared after the
    // try/catch, so it resets on both success and failure.
    scope.launch {
        writeBusy(busy, true)
        try {
            // Attachment preparation runs on the IO dispatcher. The state writes that follow run
            // back on the scope's dispatcher.
            val prepared = withContext(Dispatchers.IO) { buildAttachments(uris, context, localStore) }
            writeAttachments(attachments, readAttachments(attachments) + prepared)
            // Set union, so adding several files of the same kind records that kind only once. The
            // attachment list itself keeps every entry.
            writeSelectedTypes(selectedTypes, readSelectedTypes(selectedTypes) + prepared.map { it.kind })
            writeError(error, "")
        } catch (exception: Exception) {
            // Any Exception lands here. The fixed fallback text is used only when the exception
            // has no message.
            writeError(error, exception.message ?: "تعذر إضافة الملف")
        }
        writeBusy(busy, false)
    }
}

private fun startRecorder(context: Context, recorder: MutableState<MediaRecorder?>, recorderFile: MutableState<File?>, recording: MutableState<Boolean>, error: MutableState<String>) {
    try {
        // A random UUID name keeps each recording in cacheDir separate from earlier ones.
        val file = File(context.cacheDir, "nox-voice-${UUID.randomUUID()}.m4a")
        val instance = createMediaRecorder(context)
        // MediaRecorder requires this order: source, format, encoder, output file, prepare, start.
        // Calling them out of order throws IllegalStateException.
        instance.setAudioSource(MediaRecorder.AudioSource.MIC)
        instance.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        instance.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 96_000 bits/s is 12_000 bytes/s, about 720 KB per minute of audio.
        instance.setAudioEncodingBitRate(96_000)
        instance.setAudioSamplingRate(44_100)
        instance.setOutputFile(file.absolutePath)
        instance.prepare()
        instance.start()
        // State is written only after start() succeeds. On failure, recorder and recorderFile keep
        // their previous values and recording is not set.
        writeRecorder(recorder, instance)
        writeRecorderFile(recorderFile, file)
        writeRecording(recording, true)
        writeError(error, "")
    } catch (exception: Exception) {
        writeError(error, "تعذر بدء التسجيل: ${exception.message}")
    }
}

/**
 * Dismissal is ignored while addFiles is still preparing attachments.
 */
private fun dismissIfNotBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) onDismiss()
}
