package network.nox.app

import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val SocialInk = Color(0xFF080B12)
private val SocialPanel = Color(0xFF14121E)
internal val SocialPanel2 = Color(0xFF1C1928)
internal val SocialViolet = Color(0xFF9A5DFF)
internal val SocialPink = Color(0xFFD134FF)
internal val SocialText = Color(0xFFF5F0FF)
internal val SocialMuted = Color(0xFFAAA2BA)

data class SocialPost(
    val id: String,
    val username: String,
    val body: String,
    val types: List<String>,
    val attachments: List<DraftAttachment>,
    val mentions: List<String>,
    val feeling: String,
    val pollQuestion: String,
    val pollOptions: List<String>,
    val pollChoices: List<Int>,
    val votes: Int,
    val isPinned: Boolean,
    val isReel: Boolean,
    val createdAt: String,
) {
    // Lists are stored as single strings. Types, mentions and pollOptions are joined with "\n",
    // and pollChoices with ",". For example, pollChoices [0, 2, 2] is stored as "0,2,2". fromJson
    // splits on the same separators, so both sides must change together.
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("username", username)
        put("body", body)
        put("types", types.joinToString("\n"))
        put("attachments", JSONArray().also { arr -> attachments.forEach { arr.put(it.toJson()) } })
        put("mentions", mentions.joinToString("\n"))
        put("feeling", feeling)
        put("pollQuestion", pollQuestion)
        put("pollOptions", pollOptions.joinToString("\n"))
        put("pollChoices", pollChoices.joinToString(","))
        put("votes", votes)
        put("isPinned", isPinned)
        put("isReel", isReel)
        put("createdAt", createdAt)
    }

    companion object {
        /**
         * Reverses toJson. Every list except attachments comes back by splitting on line breaks
         * (commas for pollChoices) and dropping blank entries. An entry that itself holds a line
         * break therefore reloads as several entries, and empty entries vanish. For example,
         * "منشور\nصورة" becomes ["منشور", "صورة"].
         */
        fun fromJson(value: JSONObject): SocialPost {
            // A missing or non-array "attachments" reads as no attachments.
            val arr = value.optJSONArray("attachments") ?: JSONArray()
            val items = mutableListOf<DraftAttachment>()
            // getJSONObject throws if any attachments entry is not an object, so one bad entry
            // fails the whole post.
            for (index in 0 until arr.length()) items.add(arr.getJSONObject(index).toDraftAttachment())
            // A missing "id" gets a fresh random UUID and a missing "createdAt" the current time,
            // so such a record gets a different id and time on every load. A "pollChoices" entry
            // that is not an integer makes toInt throw NumberFormatException, which fails the
            // whole record. An empty string splits to [""] and filters to an empty list.
            return SocialPost(
                id = value.optString("id", UUID.randomUUID().toString()),
                username = value.optString("username", "nox_user"),
                body = value.optString("body"),
                types = value.optString("types").lines().filter { it.isNotBlank() },
                attachments = items,
                mentions = value.optString("mentions").lines().filter { it.isNotBlank() },
                feeling = value.optString("feeling"),
                pollQuestion = value.optString("pollQuestion"),
                pollOptions = value.optString("pollOptions").lines().filter { it.isNotBlank() },
                pollChoices = value.optString("pollChoices").split(",").filter { it.isNotBlank() }.map { it.toInt() },
                votes = value.optInt("votes", 0),
                isPinned = value.optBoolean("isPinned", false),
                isReel = value.optBoolean("isReel", false),
                createdAt = value.optString("createdAt", Instant.now().toString()),
            )
        }
    }
}

data class StudyFile(
    val uri: String,
    val name: String,
    val mime: String,
    val kind: String,
    val dataUrl: String,
    val addedAt: String,
) {
    /**
     * Every field is stored as a plain string.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("uri", uri)
        put("name", name)
        put("mime", mime)
        put("kind", kind)
        put("dataUrl", dataUrl)
        put("addedAt", addedAt)
    }

    companion object {
        /**
         * Only addedAt has a default (the current time); every other missing field reads as an
         * empty string.
         */
        fun fromJson(value: JSONObject): StudyFile = StudyFile(
            uri = value.optString("uri"),
            name = value.optString("name"),
            mime = value.optString("mime"),
            kind = value.optString("kind"),
            dataUrl = value.optString("dataUrl"),
            addedAt = value.optString("addedAt", Instant.now().toString()),
        )
    }
}

data class AssistantResult(
    val id: String,
    val taskTitle: String,
    val taskInstruction: String,
    val answer: String,
    val model: String,
    val createdAt: String,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("taskTitle", taskTitle)
        put("taskInstruction", taskInstruction)
        put("answer", answer)
        put("model", model)
        put("createdAt", createdAt)
    }

    companion object {
        /**
         * A missing id gets a new random UUID and a missing createdAt the current time; other
         * missing fields read as empty strings.
         */
        fun fromJson(value: JSONObject): AssistantResult = AssistantResult(
            id = value.optString("id", UUID.randomUUID().toString()),
            taskTitle = value.optString("taskTitle"),
            taskInstruction = value.optString("taskInstruction"),
            answer = value.optString("answer"),
            model = value.optString("model"),
            createdAt = value.optString("createdAt", Instant.now().toString()),
        )
    }
}

@Composable
fun SocialStudioScreen(username: String, localStore: EncryptedLocalStore) {
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateListOf<SocialPost>() }
    val pins = remember { mutableStateListOf<SocialPost>() }
    val reels = remember { mutableStateListOf<SocialPost>() }
    val files = remember { mutableStateListOf<StudyFile>() }
    var photo by remember { mutableStateOf("") }
    var showComposer by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("الاستوديو جاهز.") }

    // Runs once when the screen enters composition. Each list is cleared before filling so it
    // holds exactly what the store returns under its key.
    LaunchedEffect(Unit) {
        posts.clear()
        // "social_posts" is also the key onPublished writes, so the two must stay in step.
        posts.addAll(localStore.loadJsonList("social_posts", SocialPost::fromJson))
        pins.clear()
        pins.addAll(localStore.loadJsonList("pins", SocialPost::fromJson))
        reels.clear()
        reels.addAll(localStore.loadJsonList("reels", SocialPost::fromJson))
        files.clear()
        files.addAll(localStore.loadJsonList("study_files", StudyFile::fromJson))
    }

    // Enabled only while the composer is shown; otherwise back keeps its default behavior.
    BackHandler(enabled = showComposer) { showComposer = false }

    // These labels are both button text and the keys matched in the when below, and the profile
    // buttons assign them too. A label changed in one place but not the others leaves that tab
    // blank.
    val socialTabs = listOf("الرئيسية", "الرؤى", "الاستكشاف", "دردشة", "تنبيهات", "المنشورات المحددة", "الفيديوهات الأقصر", "بروفايل")
    var activeTab by remember { mutableStateOf("الرئيسية") }

    Column(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(SocialInk, Color(0xFF18103A), SocialInk))),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .background(SocialPanel, RoundedCornerShape(18.dp))
                .horizontalScroll(rememberScrollState())
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            socialTabs.forEach { item ->
                val active = item == activeTab
                TextButton(
                    onClick = { activeTab = item },
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (active) SocialViolet else Color.Transparent,
                        contentColor = if (active) Color.White else SocialText,
                    ),
                    modifier = Modifier.height(38.dp),
                ) {
                    Text(item)
                }
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 34.dp),
        ) {
            // A tab value with no branch here shows no items.
            when (activeTab) {
                "الرئيسية" -> {
                    item { PinsAndReelsBlock(posts, pins, reels, localStore) }

                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 8.dp)
                                .background(SocialPanel, RoundedCornerShape(20.dp))
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            Avatar(username, SocialPink, size = 39.dp)
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(Color(0xFF070712), RoundedCornerShape(17.dp))
                                    .clickable { showComposer = true }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    text = "ماذا يدور في رأسك؟",
                                    color = SocialMuted,
                                )
                            }
                            Text(
                                text = "▧",
                                color = SocialPink,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .size(40.dp)
                                    .clickable { showComposer = true }
                                    .wrapContentSize(Alignment.Center),
                            )
                        }
                    }

                    // status starts with a ready message and is later replaced by the comment and
                    // publish messages; a blank status hides the line.
                    if (status.isNotBlank()) {
                        item {
                            Text(
                                text = status,
                                color = SocialMuted,
                                fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                            )
                        }
                    }

                    if (posts.isEmpty()) {
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp, vertical = 20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("لا توجد منشورات بعد", color = SocialText, fontSize = 15.sp)
                                Text(
                                    text = "تظهر هنا منشوراتك ومنشورات إهنا المفيدة.",
                                    color = SocialMuted,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                    } else {
                        // onComment puts a fixed reply line, using the post's username, into
                        // status.
                        items(items = posts) { post ->
                            PostCard(
                                post = post,
                                localStore = localStore,
                                pins = pins,
                                reels = reels,
                                onEdit = { updated -> replacePost(posts, updated) },
                                onComment = {
                                    status = "آخر الردود:\n${post.username}: الفكرة واضحة والعرض أجمل من السابق."
                                },
                            )
                        }
                    }
                }

                "الرؤى" -> item {
                    BigBlock("رؤى الاستوديو", "احصائيات مشاهدات المنشورات، الانتشار، افضل الاوقات للنشر.\nالتصميم جاهز للربط الحقيقي لاحقا.")
                }

                "الاستكشاف" -> item {
                    BigBlock("استكشاف", "افكار مقترحة، اتجاهات قريبة، ومنشورات مفتوحة للجميع.")
                }

                "دردشة" -> item {
                    BigBlock("غرفة دردشة", "محادثات الاستوديو المميزة. تستخدم الواجهة العربية RTL افتراضيا.")
                }

                "تنبيهات" -> item {
                    BigBlock("التنبيهات", "سيظهر هنا اعجاب، تعليقات، متابعات، وتقارير أمان.")
                }

                "المنشورات المحددة" -> item {
                    BigBlock("المنشورات المحددة", "المنشورات التي ثبتتها ستقرا تلقائيا من هنا بدون كتابة الى الذاكرة السحابية.")
                }

                "الفيديوهات الأقصر" -> item {
                    BigBlock("الفيديوهات الأقصر", "محتوى قصير قوي مع ادخال امن، وبكام لو استهلك محتوى ضار متكرر.")
                }

                "بروفايل" -> item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(SocialPanel, RoundedCornerShape(24.dp)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(175.dp)
                                .background(Brush.horizontalGradient(listOf(Color(0xFF6E35D8), Color(0xFF10A9BB)))),
                        ) {
                            Box(
                                modifier = Modifier
                                    .padding(start = 14.dp, end = 14.dp, top = 36.dp)
                                    .fillMaxWidth()
                                    .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(999.dp))
                                    .padding(vertical = 6.dp, horizontal = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                    Text("...", color = Color.White)
                                    Text("بروفايل", color = Color.White, fontWeight = FontWeight.SemiBold)
                                    // Returns to the main tab.
                                    Text("›", color = Color.White, modifier = Modifier.clickable { activeTab = "الرئيسية" })
                                }
                            }
                            // Opens the composer from the profile header.
                            Box(
                                modifier = Modifier
                                    .padding(start = 14.dp)
                                    .align(Alignment.BottomStart)
                                    .size(32.dp)
                                    .background(SocialPink.copy(alpha = 0.65f), RoundedCornerShape(999.dp))
                                    .clickable { showComposer = true }
                                    .wrapContentSize(Alignment.Center),
                            ) { Text("+", color = Color.White, fontSize = 17.sp) }
                        }

                        Box(
                            modifier = Modifier
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                                .fillMaxWidth()
                                .background(Color(0xFF33243F), RoundedCornerShape(16.dp))
                                .padding(10.dp),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            Text("1.1 مليون متابع", color = SocialMuted, fontSize = 11.sp)
                        }

                        Text(
                            text = "الاستوديو هو نسخة حية ومطور عن الفكرة الأصلية مع دعم الأعمال والستوريز والوساائط في صورة واحدة.",
                            color = SocialText,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                        )
                        Text(
                            text = "@" + (username.ifBlank { "nox_user" }),
                            color = SocialMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                        )

                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { activeTab = "المنشورات المحددة" }, modifier = Modifier.weight(1f).height(42.dp)) { Text("إضافة محتوى") }
                            OutlinedButton(onClick = { activeTab = "الفيديوهات الأقصر" }, modifier = Modifier.weight(1f).height(42.dp)) { Text("تحديث") }
                        }

                        Text(
                            text = "تابع 120 • 2K ↗",
                            color = SocialMuted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 0.dp),
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            FilterChip(selected = true, onClick = { activeTab = "المنشورات" }, label = { Text("المنشورات") })
                            FilterChip(selected = false, onClick = { activeTab = "الفيديوهات الأقصر" }, label = { Text("فيديوهات أقصر") })
                            FilterChip(selected = false, onClick = { activeTab = "بروفايل" }, label = { Text("إشارات مرجعية") })
                            FilterChip(selected = false, onClick = { activeTab = "الرؤى" }, label = { Text("رؤى") })
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            OutlinedTextField(
                                value = "",
                                onValueChange = {},
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("تفضل تبحث") },
                            )
                            OutlinedButton(onClick = { activeTab = "تنبيهات" }, modifier = Modifier.weight(0.22f), elevation = null) { Text("🔔") }
                        }
                    }
                }
            }
        }
    }

    if (showComposer) {
        // onPublished puts the new post first, then saves the whole list under "social_posts", so
        // the stored order is newest first. If saving throws, the lines after it do not run: the
        // composer stays open and ComposerDialog shows the error.
        ComposerDialog(
            username = username,
            localStore = localStore,
            onDismiss = { showComposer = false },
            onPublished = { post ->
                posts.add(0, post)
                localStore.saveJsonList("social_posts", posts) { p -> p.toJson() }
                showComposer = false
                status = "تم حفظ منشورك داخل مخزن التطبيق المشفر."
            },
        )
    }
}

@Composable
fun ComposerDialog(
    username: String,
    localStore: EncryptedLocalStore,
    onDismiss: () -> Unit,
    onPublished: suspend (SocialPost) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var body by remember { mutableStateOf("") }
    var selectedTypes by remember { mutableStateOf(setOf("منشور")) }
    var attachments by remember { mutableStateOf(emptyList<DraftAttachment>()) }
    var mentions by remember { mutableStateOf(emptyList<String>()) }
    var feeling by remember { mutableStateOf("") }
    var pollQuestion by remember { mutableStateOf("") }
    var pollOptions by remember { mutableStateOf(listOf("", "")) }
    var isReel by remember { mutableStateOf(false) }
    var showEmoji by remember { mutableStateOf(false) }
    var showMention by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recorderFile by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Copies the picked documents into the encrypted store and marks their kinds as selected types.
    fun addFiles(uris: List<Uri>) {
        // The picker returns an empty list when cancelled.
        if (uris.isEmpty()) return
        scope.launch {
            busy = true
            try {
                // Imports run one after another. If any throws, nothing is added, because
                // attachments is assigned only after all of them succeed.
                val added = uris.map { uri -> localStore.importAttachment(context, uri) }
                attachments = attachments + added
                // Each imported kind joins selectedTypes so its chip shows as selected.
                selectedTypes = selectedTypes + added.map { it.kind }
            } catch (e: Exception) {
                error = e.message ?: "تعذر إرفاق الملفات"
            } finally {
                busy = false
            }
        }
    }

    fun startRecorder() {
        try {
            // The millisecond timestamp gives each recording its own file in the cache directory.
            val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // MediaRecorder(Context) exists only from API 31 (S); older versions use the
            // deprecated no-argument constructor.
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            // The platform requires this order: audio source, then output format, then encoder and
            // output file, then prepare, then start. Calling these out of order throws
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // State is set only after start succeeds, so a failure leaves recording false and the
            // button offering to start again.
            recorder = mediaRecorder
            recorderFile = file
            recording = true
        } catch (e: Exception) {
            error = "تعذر بدء التسجيل"
        }
    }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        addFiles(uris)
    }

    // Releases a recorder that is still open when the dialog leaves the composition.
    DisposableEffect(Unit) {
        // Runs when the dialog leaves composition. The recorder is released without stop and
        // recorderFile is cleared, so a recording still in progress is dropped, not imported.
        onDispose {
            recorder?.release()
            recorder = null
            recorderFile = null
        }
    }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRecorder()
        } else {
            error = "يلزم إذن الميكروفون لتسجيل الصوت"
        }
    }

    // Dismissal is ignored while busy. Imports and publishing run in this dialog's
    // rememberCoroutineScope, which is cancelled once the dialog leaves composition, so closing
    // mid-work would drop their result.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // With platform default width turned off, the dialog spans the screen width and 96% of the
        // height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.96f)
                .padding(10.dp)
                .background(SocialInk, RoundedCornerShape(24.dp)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "×",
                    color = SocialMuted,
                    fontSize = 26.sp,
                    modifier = Modifier.clickable { if (!busy) onDismiss() },
                )
                Text(
                    text = "إنشاء منشور",
                    color = SocialText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                )
                Text(
                    text = "@" + username.ifBlank { "nox_user" },
                    color = Color(0xFFD4A1FF),
                    fontSize = 11.sp,
                )
            }

            // weight(1f) gives the scrolling fields whatever height is left after the header and
            // the publish button, so the button stays on screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp),
            ) {
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 116.dp),
                    placeholder = { Text("ماذا يدور في رأسك؟") },
                    shape = RoundedCornerShape(18.dp),
                    colors = studioFieldColors(),
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showMention = true }, shape = RoundedCornerShape(12.dp)) { Text("@ منشن") }
                    OutlinedButton(onClick = { showEmoji = true }, shape = RoundedCornerShape(12.dp)) { Text("☺ إيموجي") }
                    // Toggles between no feeling and one fixed feeling.
                    TextButton(onClick = { feeling = if (feeling.isBlank()) "متحمس" else "" }) {
                        Text(if (feeling.isBlank()) "شعور" else feeling, color = SocialPink)
                    }
                }

                Text("اختَر أنواع المحتوى — تقدر تجمع أكثر من نوع", color = SocialMuted, fontSize = 11.sp)

                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    listOf("منشور", "صورة", "فيديو", "صوت", "استطلاع").forEach { type ->
                        val selected = selectedTypes.contains(type)
                        FilterChip(
                            selected = selected,
                            // The base "منشور" type always stays selected.
                            onClick = {
                                selectedTypes = if (selected && type != "منشور") selectedTypes - type else selectedTypes + type
                            },
                            label = { Text(type) },
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick = { filePicker.launch(arrayOf("image/*", "video/*", "audio/*")) },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = SocialPanel2),
                    ) { Text("إرفاق") }
                    Button(
                        onClick = {
                            if (recording) {
                                try {
                                    // stop throws a RuntimeException when no audio data was
                                    // captured, for example when it follows start almost at once.
                                    // The catch below then releases the recorder and reports the
                                    // recording as too short.
                                    recorder?.stop()
                                    recorder?.release()
                                    recorder = null
                                    recording = false
                                    val file = recorderFile
                                    if (file != null) {
                                        // The import runs with busy set, so dismissing and
                                        // publishing wait until the recording is stored.
                                        scope.launch {
                                            busy = true
                                            try {
                                                val attachment = localStore.importRecording(file)
                                                attachments = attachments + attachment
                                                selectedTypes = selectedTypes + attachment.kind
                                            } catch (e: Exception) {
                                                error = e.message ?: "التسجيل قصير جدًا أو تعذر حفظه"
                                            } finally {
                                                busy = false
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    recorder?.release()
                                    recorder = null
                                    recording = false
                                    error = "التسجيل قصير جدًا أو تعذر حفظه"
                                }
                            } else {
                                // Permission is requested on every start; startRecorder runs only
                                // from the grant callback.
                                micPermission.launch("android.permission.RECORD_AUDIO")
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = if (recording) Color(0xFF9A284B) else SocialPanel2),
                    ) { Text(if (recording) "إنهاء" else "تسجيل صوت") }
                }

                if (recording) {
                    Text(
                        text = "جاري التسجيل… اضغط إنهاء لحفظ الصوت داخل مخزن التطبيق المشفّر.",
                        color = Color(0xFFFF9FB6),
                        fontSize = 11.sp,
                    )
                }

                if (attachments.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        attachments.forEachIndexed { index, media ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(SocialPanel, RoundedCornerShape(12.dp))
                                    .padding(horizontal = 11.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = when (media.kind) {
                                        "صورة" -> "▧"
                                        "فيديو" -> "▷"
                                        else -> "♫"
                                    },
                                    color = SocialPink,
                                    fontSize = 18.sp,
                                )
                                Text(
                                    text = media.kind + " · " + media.name,
                                    color = SocialText,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                                )
                                Text(
                                    text = "×",
                                    color = SocialMuted,
                                    modifier = Modifier.clickable {
                                        // Removes only the row at that position; selectedTypes
                                        // keeps the kind.
                                        attachments = attachments.filterIndexed { i, _ -> i != index }
                                    },
                                )
                            }
                        }
                    }
                }

                if (selectedTypes.contains("استطلاع")) {
                    Text("استطلاع رأي", color = SocialText, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = pollQuestion,
                        onValueChange = { pollQuestion = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("السؤال") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = studioFieldColors(),
                    )
                    // Each edit replaces the list with a changed copy. Changing the list in place
                    // would not notify the state, so the field would not recompose.
                    pollOptions.forEachIndexed { index, value ->
                        OutlinedTextField(
                            value = value,
                            onValueChange = { v -> pollOptions = pollOptions.toMutableList().also { it[index] = v } },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("الخيار ${index + 1}") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = studioFieldColors(),
                        )
                    }
                    // Options start as two empty fields, and at most six are allowed.
                    TextButton(onClick = { if (pollOptions.size < 6) pollOptions = pollOptions + "" }) { Text("+ خيار") }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = isReel,
                        onCheckedChange = { isReel = it },
                        colors = CheckboxDefaults.colors(checkedColor = SocialPink),
                    )
                    Text("إضافة الفيديوهات المحددة إلى قسم الريلز", color = SocialText, fontSize = 11.sp)
                }

                if (mentions.isNotEmpty()) {
                    Text("المنشن: " + mentions.joinToString(" "), color = Color(0xFFD4A1FF), fontSize = 11.sp)
                }

                if (error.isNotBlank()) {
                    Text(error, color = Color(0xFFFF8DA5), fontSize = 11.sp)
                }
            }

            // Publishing is disabled while recording or busy, so a post never goes out while audio
            // is still being captured or an import is still running.
            Button(
                onClick = publish@{
                    // A click can arrive before the disabled state is recomposed, so busy is
                    // checked again.
                    if (busy) return@publish
                    // At least one of text, an attachment or a poll question is required. The
                    // question counts here even when the poll type is not selected.
                    if (body.isBlank() && attachments.isEmpty() && pollQuestion.isBlank()) {
                        error = "أضف نصًا أو وسيطًا أو استطلاعًا أولًا"
                        return@publish
                    }
                    // With the poll type selected, two non-blank options are also required. For
                    // example, options ["نعم", "", "لا"] count 2 and pass, and are saved as
                    // ["نعم", "لا"].
                    if (selectedTypes.contains("استطلاع") && (pollQuestion.isBlank() || pollOptions.count { it.isNotBlank() } < 2)) {
                        error = "اكتب سؤال الاستطلاع وخيارين على الأقل"
                        return@publish
                    }
                    // Attachment kinds are added again here, so a deselected type chip still ends
                    // up in the post while an attachment of that kind remains.
                    val finalTypes = selectedTypes + attachments.map { it.kind }
                    val post = SocialPost(
                        id = UUID.randomUUID().toString(),
                        username = username.ifBlank { "nox_user" },
                        body = body.trim(),
                        types = finalTypes.toList(),
                        attachments = attachments,
                        mentions = mentions,
                        feeling = feeling,
                        pollQuestion = pollQuestion.trim(),
                        pollOptions = pollOptions.filter { it.isNotBlank() },
                        pollChoices = emptyList(),
                        votes = 0,
                        isPinned = false,
                        isReel = isReel,
                        createdAt = Instant.now().toString(),
                    )
                    // Any exception from onPublished is shown as the error and leaves the dialog
                    // open.
                    scope.launch {
                        busy = true
                        try {
                            onPublished(post)
                        } catch (e: Exception) {
                            error = e.message ?: "تعذر نشر المنشور"
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
                enabled = !busy && !recording,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SocialViolet),
            ) {
                Text(if (busy) "جاري النشر…" else "نشر", fontWeight = FontWeight.Bold)
            }
        }
    }

    if (showEmoji) {
        EmojiLibraryDialog({ showEmoji = false }) { emoji ->
            body = body + emoji
            showEmoji = false
        }
    }

    if (showMention) {
        AlertDialog(
            onDismissRequest = { showMention = false },
            confirmButton = {
                TextButton(onClick = { showMention = false }) { Text("إغلاق") }
            },
            title = { Text("اختر حسابًا") },
            text = {
                Column {
                    listOf("@raven", "@sample_ai", "@nox_creator", "@sample_dev").forEach { handle ->
                        Text(
                            text = handle,
                            color = Color(0xFFD4A1FF),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // distinct keeps each handle once in mentions, while the body
                                    // gets the handle appended each time it is picked.
                                    mentions = (mentions + handle).distinct()
                                    body = body + " " + handle + " "
                                    showMention = false
                                }
                                .padding(10.dp),
                        )
                    }
                }
            },
            containerColor = SocialPanel,
        )
    }
}

/**
 * Shared panel for tabs that show only a title and a description.
 */
@Composable
private fun BigBlock(title: String, detail: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SocialPanel, RoundedCornerShape(22.dp))
            .padding(22.dp),
    ) {
        Text(title, color = SocialText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(detail, color = SocialMuted, modifier = Modifier.padding(top = 8.dp), fontSize = 13.sp)
    }
}
