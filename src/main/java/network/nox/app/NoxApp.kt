package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app: onboarding while signed out, else the remote config's sections, the studio and the account. */
@Composable
fun NoxApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localStore = remember { EncryptedLocalStore(context.applicationContext) }
    val storeReady = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val posts = remember { mutableStateOf(emptyList<SocialPost>()) }
    val localUserId = remember { mutableStateOf("") }
    val accountName = remember { mutableStateOf("") }
    val accountId = remember { mutableStateOf("") }
    val sessionToken = remember { mutableStateOf("") }
    val remoteConfig = remember { mutableStateOf(RemoteAppConfig()) }
    val syncing = remember { mutableStateOf(false) }
    val section = remember { mutableStateOf("feed") }
    val feedback = remember { mutableStateOf("") }
    val peers = remember { mutableStateOf(emptyList<PeerNode>()) }
    val chats = remember { mutableStateOf(emptyList<ChatRow>()) }
    val rooms = remember { mutableStateOf(emptyList<RoomRow>()) }
    val stories = remember { mutableStateOf(emptyList<StoryRow>()) }
    val messageRequests = remember { mutableStateOf(emptyList<MessageRequestRow>()) }

    LaunchedEffect(Unit) {
        runCatching {
            localUserId.value = withContext(Dispatchers.IO, NoxAppStartup(localStore, storeReady, posts))
            withContext(Dispatchers.IO, NoxAppStoredSessionToken(localStore))?.takeIf { it.isNotBlank() }?.let { token ->
                accountName.value = withContext(Dispatchers.IO, NoxAppStoredUsername(localStore)).orEmpty()
                accountId.value = withContext(Dispatchers.IO, NoxAppStoredAccountId(localStore)).orEmpty()
                sessionToken.value = token
            }
            withContext(Dispatchers.IO, NoxAppStoredBootstrap(localStore))?.let { remoteConfig.value = RemoteAppConfig.fromJson(JSONObject(it)) }
        }
        started.value = true
        runRemoteSync(syncing, remoteConfig, storeReady, localStore, section, feedback)
    }
    DisposableEffect(storeReady.value) {
        val discovery = if (storeReady.value) NodeDiscovery(localStore) { peers.value = it }.also { it.start() } else null
        onDispose { discovery?.stop() }
    }
    LaunchedEffect(sessionToken.value) {
        if (sessionToken.value.isBlank()) return@LaunchedEffect
        load(feedback) {
            posts.value = withContext(Dispatchers.IO) { loadPosts(sessionToken) }
            if (storeReady.value) withContext(Dispatchers.IO) { savePostsToStore(posts, localStore) }
        }
        load(feedback) { chats.value = withContext(Dispatchers.IO, NoxAppLoadChats(sessionToken)) }
        load(feedback) { rooms.value = withContext(Dispatchers.IO, NoxAppLoadRooms(sessionToken)) }
        load(feedback) { stories.value = withContext(Dispatchers.IO, NoxAppLoadStories(sessionToken)) }
        load(feedback) { loadMessageRequests(sessionToken, messageRequests) }
    }

    CompositionLocalProvider(LocalClipboardManager provides NoopClipboardManager) {
        if (!started.value) {
            Box(Modifier.fillMaxSize().background(SocialInk))
        } else if (sessionToken.value.isBlank()) {
            NoxOnboardingScreen(
                onRegister = { username, displayName, gender, done -> scope.launch { registerAndReport(username, displayName, gender, done) } },
                onLogin = { username, code, done -> scope.launch { signIn(username, code, done, accountName, accountId, sessionToken, storeReady, localStore) } },
                onRegistrationComplete = { registration ->
                    if (storeReady.value) saveRegistration(localStore, registration)
                    accountName.value = registration.username
                    accountId.value = registration.accountId
                    sessionToken.value = registration.accessToken
                },
                localStorageAvailable = storeReady.value,
            )
        } else {
            Column(Modifier.fillMaxSize().background(SocialInk).padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("NOX  @${accountName.value}", Modifier.weight(1f), color = SocialText, fontWeight = FontWeight.Bold)
                    TextButton({ section.value = "studio" }) { Text("الاستوديو") }
                    TextButton({ section.value = "account" }) { Text("حسابي") }
                }
                val config = remoteConfig.value
                if (config.maintenance) Text("الخدمة في وضع الصيانة", color = Color(0xFFFFC16A), fontSize = 12.sp)
                if (config.notice.isNotBlank()) Text(config.notice, color = SocialViolet, fontSize = 12.sp)
                if (feedback.value.isNotBlank() && feedback.value != config.notice) Text(feedback.value, color = SocialMuted, fontSize = 12.sp)
                if (peers.value.isNotEmpty()) Text("العقد: " + peers.value.take(5).joinToString(" · ") { "${it.service} ${it.identity}" }, color = SocialMuted, fontSize = 10.sp)
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    config.tabs.forEach { tab -> FilterChip(section.value == tab.id, { section.value = tab.id }, { Text(tab.label) }) }
                }
                Box(Modifier.weight(1f)) {
                    NoxSection(section, scope, localStore, storeReady, posts, localUserId, accountName, accountId, sessionToken, feedback, chats, rooms, stories, messageRequests)
                }
            }
        }
    }
}

/** Runs one load; a failure shows its text instead of ending the others. */
private suspend fun load(feedback: MutableState<String>, block: suspend () -> Unit) {
    try { block() } catch (e: Exception) { feedback.value = e.message ?: "تعذّر التحميل" }
}

@Composable
private fun NoxSection(
    section: MutableState<String>,
    scope: CoroutineScope,
    localStore: EncryptedLocalStore,
    storeReady: MutableState<Boolean>,
    posts: MutableState<List<SocialPost>>,
    localUserId: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableState<String>,
    sessionToken: MutableState<String>,
    feedback: MutableState<String>,
    chats: MutableState<List<ChatRow>>,
    rooms: MutableState<List<RoomRow>>,
    stories: MutableState<List<StoryRow>>,
    messageRequests: MutableState<List<MessageRequestRow>>,
) {
    val showComposer = remember { mutableStateOf(false) }
    val onReport: (String, String, String) -> Unit = { type, id, details -> scope.launch { submitReport(type, id, details, sessionToken, feedback) } }
    val onUpdate: (SocialPost) -> Unit = { updated ->
        posts.value.firstOrNull { it.id == updated.id }?.let { previous -> scope.launch { syncFeed(previous, updated, sessionToken, posts, localStore, feedback) } }
    }
    when (section.value) {
        "feed" -> PulseFeedScreen(posts.value, onCreate = { showComposer.value = true }, onReels = { section.value = "reels" }, onReport = onReport, onUpdate = onUpdate)
        "reels" -> ReelsScreen(posts.value, onReport = onReport, onUpdate = onUpdate)
        "chats" -> ChatsSection(scope, section, sessionToken, chats, feedback)
        "stories" -> LazyColumn(Modifier.fillMaxSize()) {
            if (stories.value.isEmpty()) item { Text("لا توجد قصص الآن", color = SocialMuted) }
            items(stories.value, { it.id }) { NoxRow("قصة · ${it.mediaKind}", "${it.owner} · ${it.createdAt.take(16)}") }
        }
        "rooms" -> RoomsSection(scope, localUserId, sessionToken, rooms, feedback)
        "people" -> PeopleSection(scope, accountId, accountName, sessionToken, messageRequests, feedback)
        "requests" -> LazyColumn(Modifier.fillMaxSize()) {
            val incoming = messageRequests.value.filter { it.from != accountName.value }
            if (incoming.isEmpty()) item { Text("لا توجد طلبات مراسلة", color = SocialMuted) }
            items(incoming, { it.id }) { request ->
                NoxRow("@${request.from}", "${request.status} ${request.note}") {
                    if (request.status == "pending") {
                        TextButton({ scope.launch { respondToRequest(request, true, accountId, accountName, sessionToken, messageRequests, chats, feedback) } }) { Text("قبول") }
                        TextButton({ scope.launch { respondToRequest(request, false, accountId, accountName, sessionToken, messageRequests, chats, feedback) } }) { Text("رفض") }
                    }
                }
            }
        }
        "studio" -> if (storeReady.value) SocialStudioScreen(accountName.value, localStore) else Text("التخزين المحلي المشفّر غير متاح", color = SocialMuted)
        "account" -> SocialProfileSection(UserSession(sessionToken.value, accountName.value), posts.value) {
            // Logout forgets the session here and in the stored profile.
            if (storeReady.value) listOf("username", "account-id", "session-token").forEach { localStore.put("profile", it, ByteArray(0)) }
            accountName.value = ""; accountId.value = ""; sessionToken.value = ""; section.value = "feed"
        }
    }
    if (showComposer.value) {
        ComposerDialog(accountName.value, localStore, { showComposer.value = false }) { post ->
            publishPost(post, sessionToken, posts, localStore, section, showComposer)
        }
    }
}

@Composable
private fun NoxRow(title: String, detail: String, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(SocialPanel2, RoundedCornerShape(14.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = SocialText, fontWeight = FontWeight.SemiBold)
            Text(detail, color = SocialMuted, fontSize = 11.sp)
        }
        actions()
    }
}

@Composable
private fun ChatsSection(
    scope: CoroutineScope,
    section: MutableState<String>,
    sessionToken: MutableState<String>,
    chats: MutableState<List<ChatRow>>,
    feedback: MutableState<String>,
) {
    val selected = remember { mutableStateOf<ChatRow?>(null) }
    val showNewChat = remember { mutableStateOf(false) }
    val open = selected.value
    if (open == null) {
        Column {
            TextButton({ showNewChat.value = true }) { Text("محادثة جديدة") }
            ChatsScreen(chats.value, onOpen = { SelectChatAction(it, selected)() }, onNew = { showNewChat.value = true }, onOpenFolder = {})
        }
    } else {
        val messages = remember(open.id) { mutableStateOf(emptyList<ChatMessage>()) }
        LaunchedEffect(open.id) { load(feedback) { messages.value = withContext(Dispatchers.IO) { fetchChatMessages(open, sessionToken) } } }
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ selected.value = null }) { Text("رجوع") }
                    Text(open.name, Modifier.weight(1f), color = SocialText, fontWeight = FontWeight.Bold)
                    TextButton({ scope.launch { reportChat(sessionToken, selected) { feedback.value = it } } }) { Text("إبلاغ عن المحادثة") }
                }
            }
            items(messages.value) { message ->
                NoxRow(message.sender, "${message.text}  ${message.time}") {
                    Text("⚑", Modifier.clickable(onClick = reportMessageHandler(scope, message, sessionToken, selected) { feedback.value = it }).padding(8.dp), color = Color(0xFFFF9BAA))
                }
            }
        }
    }
    if (showNewChat.value) {
        val answer = remember { runCatching { NoxApi.createChat("محادثة جديدة", "direct") }.fold({ "أُنشئت ${it.name}" }, { it.message.orEmpty() }) }
        AlertDialog(
            onDismissRequest = { showNewChat.value = false },
            confirmButton = { PeopleSectionButton(showNewChat, section) },
            dismissButton = { TextButton({ showNewChat.value = false }) { Text("إغلاق") } },
            title = { Text("محادثة جديدة") },
            text = { Text(answer) },
        )
    }
}

@Composable
private fun RoomsSection(
    scope: CoroutineScope,
    localUserId: MutableState<String>,
    sessionToken: MutableState<String>,
    rooms: MutableState<List<RoomRow>>,
    feedback: MutableState<String>,
) {
    val showCreateRoom = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val policy = remember { mutableStateOf("open") }
    LazyColumn(Modifier.fillMaxSize()) {
        item { CreateRoomButton(showCreateRoom) }
        items(rooms.value, { it.id }) { room ->
            NoxRow(room.title, "${room.description} · ${room.joinPolicy} · ${room.members} عضو") {
                TextButton(JoinRoomLauncher(scope, room, localUserId, sessionToken, feedback, rooms)) { Text("انضمام") }
            }
        }
    }
    if (showCreateRoom.value) {
        AlertDialog(
            onDismissRequest = { showCreateRoom.value = false },
            confirmButton = { TextButton({ scope.launch { createRoomTask(title, description, policy, sessionToken, rooms, showCreateRoom, feedback) } }) { Text("إنشاء") } },
            dismissButton = { TextButton({ showCreateRoom.value = false }) { Text("إلغاء") } },
            title = { Text("غرفة جديدة") },
            text = { FormContent(title, description, policy) },
        )
    }
}

@Composable
private fun PeopleSection(
    scope: CoroutineScope,
    accountId: MutableState<String>,
    accountName: MutableState<String>,
    sessionToken: MutableState<String>,
    messageRequests: MutableState<List<MessageRequestRow>>,
    feedback: MutableState<String>,
) {
    val query = remember { mutableStateOf("") }
    val directory = remember { mutableStateOf(emptyList<DirectoryUser>()) }
    val profile = remember { mutableStateOf<DirectoryUser?>(null) }
    val shown = profile.value
    if (shown != null) {
        Column {
            NoxRow(shown.displayName, "@${shown.username}")
            Row {
                TextButton({ profile.value = null }) { Text("رجوع") }
                TextButton({ scope.launch { sendContactRequest(accountId, accountName, profile, sessionToken, feedback) } }) { Text("مراسلة") }
                TextButton({ scope.launch { submitReport(sessionToken, profile, feedback) } }) { Text("إبلاغ") }
                TextButton({ scope.launch { blockSelectedProfile(accountId, accountName, profile, sessionToken, directory) { feedback.value = it } } }) { Text("حظر") }
            }
        }
        return
    }
    val users = directory.value
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), label = { Text("ابحث عن شخص") }, singleLine = true, colors = studioFieldColors())
                TextButton({ scope.launch { runDirectorySearch(query, sessionToken, directory, feedback) } }) { Text("بحث") }
            }
        }
        items(users.size, DirectoryItemKey({ (it as DirectoryUser).id }, users), DirectoryItemContentType({ "user" }, users)) { index ->
            val user = users[index]
            NoxRow(user.displayName, "@${user.username}") {
                TextButton(DirectoryOpenAction({ profile.value = it }, user)) { Text("الملف") }
                TextButton(DirectoryRequestAction({ scope.launch { sendMessageRequest(it, accountId, accountName, sessionToken, messageRequests, feedback) } }, user)) { Text("طلب") }
                TextButton(DirectoryBlockAction({ scope.launch { blockUser(it, accountId, accountName, sessionToken, directory, feedback) } }, user)) { Text("حظر") }
            }
        }
    }
}
