/*
 * Builds the Jetpack Compose screens of a social studio: a stateless feed, a reels list and a chat
 * list, a tabbed studio screen, a post composer, a post card with comment and report dialogs, a
 * profile section and an emoji picker. SocialStudioScreen owns the working data. It loads posts,
 * pins, reels and study files from EncryptedLocalStore once, keeps them in snapshot state lists
 * and passes them down to PostCard and PinsAndReelsBlock. ComposerDialog assembles a SocialPost
 * from its own draft state and returns it through onPublished. The studio screen then prepends the
 * post and saves the whole "social_posts" list. Cards never change posts themselves: likes, votes
 * and comments come back as edited copies through onUpdate or onEdit, and replacePost swaps them
 * in by id.
 */
package network.nox.app

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders a ready-made list of posts with no state of its own. A header item always comes first.
 * The empty-state prompt is added only when the list is empty. Every post becomes a SocialPostCard
 * that reports edits through onUpdate and flags through onReport, and onReport defaults to a
 * lambda that ignores its three arguments.
 */
@Composable
fun PulseFeedScreen(posts: List<SocialPost>, modifier: Modifier = Modifier, onCreate: () -> Unit, onReels: () -> Unit, onReport: (String, String, String) -> Unit = { _,_,_ -> }, onUpdate: (SocialPost) -> Unit) {
    LazyColumn(modifier, contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PulseFeedHeader(onReels, onCreate) }
        if (posts.isEmpty()) item { EmptyFeedPrompt(onCreate) }
        // Each row is keyed by post id, so ids must be unique within the list, because Compose
        // lazy lists reject duplicate keys. A stable key also keeps each card's remembered draft
        // comment and open dialogs attached to the same post when earlier items are inserted or
        // removed.
        items(posts, { it.id }) { SocialPostCard(it, onUpdate, onReport) }
    }
}

/**
 * Shows the subset of posts that count as reels, each drawn as a tall ReelCard, or a single
 * centred empty-state card when none qualify. Likes and reports flow back out through the same
 * callbacks the feed uses.
 */
@Composable
fun ReelsScreen(posts: List<SocialPost>, modifier: Modifier = Modifier, onReport: (String, String, String) -> Unit = { _,_,_ -> }, onUpdate: (SocialPost) -> Unit) {
    // A post qualifies either through its reel flag or through carrying the "فيديو" type. A video
    // post therefore appears here even when it was never marked as a reel, and a reel-flagged post
    // with no video type appears as well.
    val reels = posts.filter { it.reel || it.types.contains("فيديو") }
    // The empty state passes a no-op create action and leaves showButton at its default false, so
    // this card draws no button and the lambda is never called.
    if (reels.isEmpty()) Box(modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) { StudioEmpty("ريلز NOX", "اختَر فيديو من محرر المنشور وفعّل خيار نشره كريل.", {}) }
    else LazyColumn(modifier, contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) { items(reels, { it.id }) { ReelCard(it, onUpdate, onReport) } }
}

/**
 * Lists chat rows as tappable cards with an avatar initial, the name, up to two lines of preview
 * and an unread badge. Tapping a row hands the whole ChatRow to onOpen.
 */
@Composable
fun ChatsScreen(chats: List<ChatRow>, modifier: Modifier = Modifier, onOpen: (ChatRow) -> Unit, onNew: () -> Unit, onOpenFolder: () -> Unit) {
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The empty-state card is an extra item placed ahead of the items call, which then
        // contributes nothing. StudioEmpty is called without showButton, so onNew is passed in but
        // no button for it is drawn.
        if (chats.isEmpty()) item { StudioEmpty("لا توجد محادثات", "ابدأ محادثة جديدة بالمسروجات أو اربط جهة NOX.", onNew) }
        items(chats, { it.id }) {
            Row(Modifier.fillMaxWidth().clickable { onOpen(it) }.background(SocialPanel, RoundedCornerShape(20.dp)).border(1.dp, GlassStroke, RoundedCornerShape(20.dp)).padding(11.dp), Arrangement.spacedBy(11.dp), Alignment.CenterVertically) {
                RingAvatar(it.avatarUrl, it.name, false, 48.dp)
                Column(Modifier.weight(1f)) {
                    Text(it.name, color = SocialText, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    Text(it.preview, color = SocialMuted, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The badge appears only for a positive count; zero or a negative value draws
                // nothing rather than a "0" pill.
                if (it.unread > 0) Text(it.unread.toString(), color = SocialInk, modifier = Modifier.background(NoxRed, CircleShape).padding(horizontal = 8.dp, vertical = 4.dp), fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * Shared dark palette. SocialInk is the page base and the gradient ends, SocialPanel and
 * SocialPanel2 are the two card depths, SocialViolet and SocialPink mark selection and accents,
 * and SocialText and SocialMuted are primary and secondary text.
 */
internal val SocialInk = Color(0xFF080B12)
private val SocialPanel = Color(0xFF14121E)
internal val SocialPanel2 = Color(0xFF1C1928)
internal val SocialViolet = Color(0xFF9A5DFF)
internal val SocialPink = Color(0xFFD134FF)
internal val SocialText = Color(0xFFF5F0FF)
internal val SocialMuted = Color(0xFFAAA2BA)

/**
 * Describes one imported study file as plain strings: its source uri, display name, mime type,
 * kind, inline data and the time it was added. The studio screen loads these records under
 * "study_files", and they go to and from JSON through the pair of methods below.
 */
data class StudyFile(
    val uri: String,
    val name: String,
    val mime: String,
    val kind: String,
    val dataUrl: String,
    val addedAt: String,
) {
    // Writes every field under a key identical to its property name. fromJson reads the same names
    // back, so renaming a key on only one side makes saved records load with that field empty.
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
         * Any missing key comes back empty through optString, except addedAt, which falls back to
         * the instant of parsing. A record stored without it therefore gets a new timestamp on
         * every load until it is saved again.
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

/**
 * Holds one finished assistant answer together with the task title and instruction that produced
 * it, the model name and the creation time. It is serialised with the same key-per-property scheme
 * as StudyFile.
 */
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
         * A record saved without an id receives a fresh random UUID each time it is parsed. Its id
         * is therefore only stable across loads once the record has been written back with that
         * id. A missing createdAt likewise becomes the current instant.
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

/**
 * Hosts the studio: a horizontal tab bar above one LazyColumn whose items depend on the selected
 * tab, plus a composer dialog layered on top when requested. The posts, pins and reels lists live
 * here and are handed to PinsAndReelsBlock and PostCard. Publishing and pin or reel toggles write
 * them back to localStore under fixed names. The status line below the composer prompt is the only
 * feedback channel, updated after a publish or by a post's replies button.
 */
@Composable
fun SocialStudioScreen(username: String, localStore: EncryptedLocalStore) {
    val scope = rememberCoroutineScope()
    // These are snapshot state lists, so adding, removing or replacing an element recomposes every
    // reader. Pins and reels hold their own copies of posts, flagged when toggled. An edit applied
    // to a post in posts does not reach its pinned or reel copy.
    val posts = remember { mutableStateListOf<SocialPost>() }
    val pins = remember { mutableStateListOf<SocialPost>() }
    val reels = remember { mutableStateListOf<SocialPost>() }
    val files = remember { mutableStateListOf<StudyFile>() }
    var photo by remember { mutableStateOf("") }
    var showComposer by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("الاستوديو جاهز.") }

    // Runs once each time the screen enters composition. Each list is cleared before it is
    // refilled, so a re-run replaces the contents instead of appending duplicates. The four keys
    // must match the names used when saving: "social_posts" on publish, and "pins" or "reels" in
    // toggleSaved.
    LaunchedEffect(Unit) {
        posts.clear()
        posts.addAll(localStore.loadJsonList("social_posts", SocialPost::fromJson))
        pins.clear()
        pins.addAll(localStore.loadJsonList("pins", SocialPost::fromJson))
        reels.clear()
        reels.addAll(localStore.loadJsonList("reels", SocialPost::fromJson))
        files.clear()
        files.addAll(localStore.loadJsonList("study_files", StudyFile::fromJson))
    }

    // While the composer is open, system back closes it instead of leaving the screen. With the
    // handler disabled, back falls through to whatever handler sits below.
    BackHandler(enabled = showComposer) { showComposer = false }

    // The tab labels double as identifiers. activeTab stores the label string and the when below
    // matches the same literals, so renaming a label means changing its branch too. A value that
    // matches no branch contributes no items at all.
    val socialTabs = listOf("الرئيسية", "الرؤى", "الاستكشاف", "دردشة", "تنبيهات", "المنشورات المحددة", "الفيديوهات الأقصر", "بروفايل")
    var activeTab by remember { mutableStateOf("الرئيسية") }

    Column(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(SocialInk, Color(0xFF18103A), SocialInk))),
    ) {
        // The horizontal scroll sits after the background and before the inner padding. The
        // rounded panel therefore keeps the row's width while the buttons scroll inside it.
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
                // The selected tab is filled violet with white text, and the others are
                // transparent with the normal text colour. A tap only changes activeTab, which
                // recomposes the list below with that tab's items.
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

        // A single lazy list serves every tab, and each when branch adds its own items. The 34.dp
        // bottom padding keeps the last card clear of the screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 34.dp),
        ) {
            when (activeTab) {
                "الرئيسية" -> {
                    // The summary of pinned posts and reels always leads the home tab, above the
                    // composer prompt.
                    item { PinsAndReelsBlock(posts, pins, reels, localStore) }

                    // Both the prompt box and the picture glyph next to it open the same composer.
                    // Neither passes any preset, so the dialog always starts from an empty draft.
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

                    // The status line shows only on the home tab. It starts as a ready message and
                    // is later replaced either by the publish confirmation or by the canned reply
                    // text from a card's replies button.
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

                    // With no posts, a centred two-line placeholder takes the place of the cards.
                    // The summary block and the composer prompt above it still show.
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
                        // Items here carry no key, so state remembered inside each card follows
                        // its position, not its id. Publishing inserts at index 0 and shifts every
                        // existing post down one slot. onEdit swaps the edited post into the
                        // in-memory list by id. The store is only written again on the next
                        // publish.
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
                    // These five tabs render only fixed text cards. None of them reads posts,
                    // pins, reels or files.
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
                    // The profile tab is one card: a gradient banner with a title pill and a "+"
                    // bubble, a follower chip, a bio, the handle, action buttons, filter chips and
                    // a search row. The handle falls back to "nox_user" when the username is
                    // blank.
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
                                    // The "›" glyph is the only way back from this banner; it
                                    // returns to the home tab.
                                    Text("›", color = Color.White, modifier = Modifier.clickable { activeTab = "الرئيسية" })
                                }
                            }
                            // The "+" bubble is pinned to the banner's bottom start corner and
                            // opens the composer, just like the prompt on the home tab.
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
                            // Both buttons only switch tabs. Neither one loads, adds or refreshes
                            // data.
                            TextButton(onClick = { activeTab = "المنشورات المحددة" }, modifier = Modifier.weight(1f).height(42.dp)) { Text("إضافة محتوى") }
                            OutlinedButton(onClick = { activeTab = "الفيديوهات الأقصر" }, modifier = Modifier.weight(1f).height(42.dp)) { Text("تحديث") }
                        }

                        Text(
                            text = "تابع 120 • 2K ↗",
                            color = SocialMuted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 0.dp),
                        )

                        // The chips act as shortcuts to other tabs. Their selected flags are fixed
                        // literals, so the highlight never moves when one is tapped.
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

    // The composer is drawn after the main column, so it overlays it. On publish, the new post is
    // inserted at index 0 so the feed reads newest first. The whole list is then saved under
    // "social_posts" before the dialog closes and the status confirms the save.
    if (showComposer) {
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

/**
 * Collects a draft post in local state: body text, content types, imported attachments, mentions,
 * a feeling, an optional poll and a reel flag. It can import picked files and record a voice note
 * into the encrypted store. On publish it validates the draft, builds a SocialPost and awaits
 * onPublished inside its own coroutine scope. The busy flag is set around every import and around
 * publish. It disables attaching and publishing, blocks dismissal and switches the button label.
 */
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
    // The draft starts with the base "منشور" type selected. Attaching files or recordings adds
    // their kinds, so the matching chips light up without a tap.
    var selectedTypes by remember { mutableStateOf(setOf("منشور")) }
    var attachments by remember { mutableStateOf(emptyList<DraftAttachment>()) }
    var mentions by remember { mutableStateOf(emptyList<String>()) }
    var feeling by remember { mutableStateOf("") }
    var pollQuestion by remember { mutableStateOf("") }
    // Two empty option slots are present from the start, matching the two-option minimum that
    // publish enforces for polls.
    var pollOptions by remember { mutableStateOf(listOf("", "")) }
    var isReel by remember { mutableStateOf(false) }
    var showEmoji by remember { mutableStateOf(false) }
    var showMention by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    // The recorder and its output file are held in state so the stop button and the dispose effect
    // can reach the running instance. recording is true only after start() has succeeded.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recorderFile by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Copies the picked documents into the encrypted store and marks their kinds as selected types.
    fun addFiles(uris: List<Uri>) {
        // The document picker delivers an empty list when the user cancels, and that case returns
        // before any busy flag is set.
        if (uris.isEmpty()) return
        scope.launch {
            busy = true
            try {
                // Files are imported one after another. If any import throws, map aborts before
                // the assignment, so the whole batch is dropped. For example, three picked files
                // where the second fails leave attachments as they were and show the error
                // instead.
                val added = uris.map { uri -> localStore.importAttachment(context, uri) }
                attachments = attachments + added
                // Each imported kind is merged into the selected types. Since it is a set, adding
                // two images keeps a single image entry.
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
            // Each recording goes to a new file in the app cache, named from the current
            // millisecond clock.
            val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // From API 31 (Build.VERSION_CODES.S), MediaRecorder takes a Context; older versions
            // use the deprecated no-argument constructor.
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder requires this order: source, output format, encoder, output file,
            // prepare, start. Calling them out of order throws IllegalStateException, which ends
            // up in the catch below with the generic error.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // The recorder, file and recording flag are stored only after start() returns. A
            // failure therefore leaves recording false, and the button still offers to start.
            recorder = mediaRecorder
            recorderFile = file
            recording = true
        } catch (e: Exception) {
            error = "تعذر بدء التسجيل"
        }
    }

    // Opens the system document picker with multi-select and passes the chosen uris, possibly
    // none, to addFiles.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        addFiles(uris)
    }

    // Releases a recorder that is still open when the dialog leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the dialog leaves composition. The recorder is released without stop(),
            // and the file reference is cleared, so an unfinished recording is never imported.
            recorder?.release()
            recorder = null
            recorderFile = null
        }
    }

    // Every press of the record button goes through this launcher. If RECORD_AUDIO is already
    // granted, the system returns true without a prompt and recording starts at once. A denial
    // only sets the error line.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRecorder()
        } else {
            error = "يلزم إذن الميكروفون لتسجيل الصوت"
        }
    }

    // The platform default width is turned off so the dialog can span the screen. Outside taps,
    // back and the close glyph all dismiss only when no import or publish is running.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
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

            // This middle column takes the leftover height and scrolls on its own, which keeps the
            // publish button at the bottom always visible.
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
                    // The feeling button toggles between blank and one fixed word. Its label shows
                    // the current feeling, or the generic word "شعور" when none is set.
                    TextButton(onClick = { feeling = if (feeling.isBlank()) "متحمس" else "" }) {
                        Text(if (feeling.isBlank()) "شعور" else feeling, color = SocialPink)
                    }
                }

                Text("اختَر أنواع المحتوى — تقدر تجمع أكثر من نوع", color = SocialMuted, fontSize = 11.sp)

                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // These five literals are the only types a chip can toggle. Attachment kinds
                    // added by imports are expected to match "صورة", "فيديو" or "صوت" so their
                    // chips reflect them.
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
                    // The picker accepts image, video and audio mime types. The button stays
                    // disabled while busy, so a second batch cannot start before the first
                    // finishes.
                    Button(
                        onClick = { filePicker.launch(arrayOf("image/*", "video/*", "audio/*")) },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = SocialPanel2),
                    ) { Text("إرفاق") }
                    // One button both starts and stops. Its label and colour follow recording: a
                    // red finish button while a recorder is running, and the panel colour
                    // otherwise.
                    Button(
                        onClick = {
                            if (recording) {
                                try {
                                    // stop() must come before release(). MediaRecorder.stop throws
                                    // a RuntimeException when no valid audio was captured, for
                                    // example when stopped right after starting. The outer catch
                                    // then releases the recorder and shows the short-recording
                                    // message.
                                    recorder?.stop()
                                    recorder?.release()
                                    recorder = null
                                    recording = false
                                    val file = recorderFile
                                    if (file != null) {
                                        // Importing the finished file runs in the dialog scope
                                        // under busy. A successful import adds the recording as an
                                        // attachment and merges its kind into the selected types.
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
                                // Starting always requests the microphone permission first;
                                // startRecorder runs from the permission callback, never directly
                                // from this button.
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

                // Each attachment gets a row with a kind glyph, its kind and name in one
                // ellipsised line, and a remove glyph.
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
                                // Image and video have their own glyphs; any other kind, including
                                // audio, shows the note glyph.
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
                                        // Removal is by position and only affects the draft list.
                                        // The kind that attachment added stays in selectedTypes,
                                        // so the post is still tagged with it unless that chip is
                                        // turned off.
                                        attachments = attachments.filterIndexed { i, _ -> i != index }
                                    },
                                )
                            }
                        }
                    }
                }

                // The poll inputs appear only while the poll type is selected. Deselecting it
                // hides them but keeps the question and options in state.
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
                    // An edit copies the list and replaces one slot. mutableStateOf only notices a
                    // new list instance, so changing the old list in place would not recompose.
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
                    // Options grow one blank slot per tap, up to six. With six present, the tap
                    // does nothing.
                    TextButton(onClick = { if (pollOptions.size < 6) pollOptions = pollOptions + "" }) { Text("+ خيار") }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The reel flag is copied into the post as is; ReelsScreen later lists flagged
                    // posts alongside any post tagged as video.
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

            // Publishing is disabled while busy or recording, and the handler also returns early
            // on busy in case a tap lands between state changes. Validation errors stop before
            // anything is built.
            Button(
                onClick = publish@{
                    if (busy) return@publish
                    // A draft needs at least a non-blank body, an attachment or a poll question.
                    // For example, an empty body with one image attachment passes this check.
                    if (body.isBlank() && attachments.isEmpty() && pollQuestion.isBlank()) {
                        error = "أضف نصًا أو وسيطًا أو استطلاعًا أولًا"
                        return@publish
                    }
                    // With the poll type selected, a question and at least two non-blank options
                    // are required. The options ["a", " ", "b"] count two and pass, while ["a",
                    // ""] fails.
                    if (selectedTypes.contains("استطلاع") && (pollQuestion.isBlank() || pollOptions.count { it.isNotBlank() } < 2)) {
                        error = "اكتب سؤال الاستطلاع وخيارين على الأقل"
                        return@publish
                    }
                    // The final types are the union of the selected chips and every attachment
                    // kind, so an attachment's kind is present even if its chip was turned off.
                    val finalTypes = selectedTypes + attachments.map { it.kind }
                    // The post gets a fresh random id. The body and poll question are trimmed,
                    // blank poll options are dropped, the vote count starts at zero, and createdAt
                    // is the ISO-8601 text of the current instant. The username falls back to
                    // "nox_user" when blank.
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
                    // onPublished is awaited inside the dialog's scope with busy set. If it
                    // throws, the message becomes the error line and the dialog stays open with
                    // the draft intact.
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

    // A picked emoji is appended to the end of the body, whatever the cursor position, and the
    // picker closes after a single pick.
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
                    // The handles come from a fixed list. distinct keeps each one once in
                    // mentions, but the body gains " handle " on every tap, even for a repeat.
                    listOf("@raven", "@sample_ai", "@nox_creator", "@sample_dev").forEach { handle ->
                        Text(
                            text = handle,
                            color = Color(0xFFD4A1FF),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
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
    scope.launch {
        writeBusy(busy, true)
        try {
            val prepared = withContext(Dispatchers.IO) { buildAttachments(uris, context, localStore) }
            writeAttachments(attachments, readAttachments(attachments) + prepared)
            writeSelectedTypes(selectedTypes, readSelectedTypes(selectedTypes) + prepared.map { it.kind })
            writeError(error, "")
        } catch (exception: Exception) {
            writeError(error, exception.message ?: "تعذر إضافة الملف")
        }
        writeBusy(busy, false)
    }
}

private fun startRecorder(context: Context, recorder: MutableState<MediaRecorder?>, recorderFile: MutableState<File?>, recording: MutableState<Boolean>, error: MutableState<String>) {
    try {
        val file = File(context.cacheDir, "nox-voice-${UUID.randomUUID()}.m4a")
        val instance = createMediaRecorder(context)
        instance.setAudioSource(MediaRecorder.AudioSource.MIC)
        instance.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        instance.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        instance.setAudioEncodingBitRate(96_000)
        instance.setAudioSamplingRate(44_100)
        instance.setOutputFile(file.absolutePath)
        instance.prepare()
        instance.start()
        writeRecorder(recorder, instance)
        writeRecorderFile(recorderFile, file)
        writeRecording(recording, true)
        writeError(error, "")
    } catch (exception: Exception) {
        writeError(error, "تعذر بدء التسجيل: ${exception.message}")
    }
}

private fun dismissIfNotBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) onDismiss()
}

// ── Emoji library picker ───────────────────────────────────────────────────
//
// The "مكتبة الرموز التعبيرية" dialog: a search box, a horizontally-scrollable category bar,
// an adaptive grid of the matching emoji and a footer with the total emoji count.

@Composable
fun EmojiLibraryDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // category indexes into emojiCategories and starts at the first one; query filters only inside
    // that category.
    var category by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .padding(16.dp)
                .background(SocialPanel, RoundedCornerShape(22.dp))
                .padding(15.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("مكتبة الرموز التعبيرية", color = SocialText, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("×", color = SocialMuted, fontSize = 24.sp, modifier = Modifier.clickable(onClick = onDismiss))
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                placeholder = { Text("ابحث عن رمز…") },
                singleLine = true,
                shape = RoundedCornerShape(13.dp),
                colors = studioFieldColors(),
            )
            // Horizontally-scrollable category bar.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                emojiCategories.forEachIndexed { i, cat ->
                    FilterChip(
                        selected = category == i,
                        onClick = { category = i },
                        label = { Text(cat.label) },
                    )
                }
            }
            // A blank query shows the whole category. Otherwise each entry is kept when its string
            // contains the query as a plain substring, with no matching against other categories.
            val visible = emojiCategories[category].items.filter { query.isBlank() || it.contains(query) }
            // Adaptive cells of at least 42.dp fit as many emoji per row as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(42.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(4.dp),
            ) {
                // A tap only reports the emoji through onPick; closing the picker is left to the
                // caller.
                items(visible) { item ->
                    Text(
                        item,
                        fontSize = 26.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(4.dp)
                            .background(SocialChipBg, RoundedCornerShape(11.dp))
                            .clickable { onPick(item) }
                            .padding(7.dp)
                            .defaultMinSize(36.dp),
                    )
                }
            }
            // Total glyph count across all categories.
            val totalCount = emojiCategories.sumOf { it.items.size }
            // The footer counts every entry in every category. It ignores both the query and the
            // selected category, so it does not change while searching.
            Text(
                text = "$totalCount رمزًا · ${emojiCategories.size} فئات",
                color = SocialMuted,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 7.dp),
            )
        }
    }
}

/**
 * Allows one vote per post from the current user. It works on a copy of the tally, so the incoming
 * post is left untouched. For example, {A: 2} voting B yields {A: 2, B: 1} with myPollVote set to
 * B, and any later tap returns early.
 */
private fun selectPollOption(post: SocialPost, onUpdate: (SocialPost) -> Unit, option: String) {
    if (post.myPollVote.isNotBlank()) return
    val nextVotes = post.pollVotes.toMutableMap()
    nextVotes[option] = (nextVotes[option] ?: 0) + 1
    onUpdate(post.copy(pollVotes = nextVotes, myPollVote = option))
}

/**
 * Only ever sets liked. If the post is already liked, the count stays as it is, so repeated taps
 * never raise it twice and never unlike.
 */
private fun likePost(onUpdate: (SocialPost) -> Unit, target: SocialPost) {
    onUpdate(target.copy(likes = if (target.liked) target.likes else target.likes + 1, liked = true))
}

/**
 * Maps a free-text topic to suggested content types. It looks the text up in a fixed table whose
 * keys are place or event categories and whose values are tag lists.
 */
fun socialTypeSuggestions(text: String): List<String> {
    val map = mapOf(
        "حدائق عمومية" to listOf("طبيعة", "رياضة", "arts"), "مناسبات أفراح" to listOf("أفراح", "أعراس", "ولائم"),
        "ترفيه أطفال" to listOf("الأطفال", "عائلة", "رياضة"), "مجمعات تجارية" to listOf("محلات", "أسواق", "سهرات"),
        "مطاعم شهيرة" to listOf("مطاعم", "ولائم", "سهرات"), "الرحلات البرية" to listOf("طبيعة", "رياضة"),
        "الفعاليات الخاصة" to listOf("سهرات", "عائلة", "طبيعة"), "عيادات طبية" to listOf("صحيّة", "مأكولات"),
        "مراكز تجميل" to listOf("العناية والجمال", "تجميل"), "الأندية الرياضية" to listOf("رياضة", "الأطفال"),
        "الحفلات الغنائية" to listOf("سهرات", "التصوير والإعلام"), "المتاحف والمعارض" to listOf("ثقافة", "عائلة"),
        "المدن الترفيهية" to listOf("عائلة", "الأطفال", "رياضة"), "أصحاب الأفكار" to listOf("تقنية", "فنون", "مساحات عمل"),
        "مجمعات سكنية" to listOf("عقارات", "سكن شعبي"), "قيد الإنشاء" to listOf("عقارات", "صقل الصور")
    )
    // The input is trimmed first, so text made only of spaces counts as empty.
    val q = text.trim()
    // Empty input returns the first eight distinct tags in table order. mapOf keeps insertion
    // order, so this is طبيعة, رياضة, arts, أفراح, أعراس, ولائم, الأطفال, عائلة, with the repeated
    // رياضة skipped.
    if (q.isEmpty()) return map.values.flatten().distinct().take(8)
    // A key matches when it contains the text or the text contains it. The tags of all matching
    // keys are concatenated without removing repeats. For example, "مطاعم" matches only "مطاعم
    // شهيرة" and yields its three tags. Text that matches no key gets the fixed three-item
    // fallback list.
    return map.filterKeys { it.contains(q) || q.contains(it) }.values.flatten().ifEmpty { listOf("تجارة إلكترونية", "اقتصاد ريدي", "خدمات منزلية") }
}

/**
 * Picks a mood label from fragments found in the author and text joined together, or returns blank
 * when nothing matches.
 */
fun socialFeeling(author: String, text: String): String {
    val joined = "$author $text"
    // Branches are tested in order and the first hit wins. Text containing both "عائل" and "تقنية"
    // yields "متحمس", because the family check comes first. All checks are plain substring tests,
    // so longer words containing a fragment also match.
    return when {
        joined.contains("عائل") || joined.contains("ولائم") -> "متحمس"
        joined.contains("تقنية") || joined.contains("أفكار") -> "ملهم"
        joined.contains("عقار") || joined.contains("مجمع") || joined.contains("كمبوند") -> "مستعد للاستثمار"
        joined.contains("خدم") || joined.contains("رياضة") -> "جاهز للمهمة"
        else -> ""
    }
}

/**
 * Returns the users mentioned in the text, in the order of the users list, without their leading
 * "@".
 */
fun socialMentions(users: List<String>, text: String): List<String> {
    // Runs of whitespace, including newlines, collapse to single spaces before matching.
    val cleaned = text.replace("\\s+".toRegex(), " ")
    // Each user is trimmed and stripped of one leading "@", and blanks are discarded. The rest are
    // kept when "@name" appears anywhere in the text. For example, users ["@alpha", " beta"] with
    // text "hi @beta" give ["beta"]. The test is a plain substring check, and repeated users in
    // the input stay repeated in the result.
    return users.map { it.trim().removePrefix("@") }.filter { it.isNotBlank() && cleaned.contains("@$it") }
}

/**
 * Lets the user toggle mentions from a list of names. The selection itself lives with the caller:
 * every tap reports a new list through onMentionsChange, and current is read back on the next
 * composition.
 */
@Composable
fun SocialMentionPicker(users: List<String>, typingText: String, current: List<String>, onMentionsChange: (List<String>) -> Unit) {
    var cursorQuery by remember { mutableStateOf("") }
    // Blank and repeated names are removed, then at most the first 40 remain in their original
    // order.
    val useful = users.distinct().filter { it.isNotBlank() }.take(40)
    Column(Modifier.fillMaxWidth().background(SocialPanel2, RoundedCornerShape(14.dp)).padding(11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text("الإشارة إلى مسؤولي الشركة", color = SocialText, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); if (current.isNotEmpty()) Text("${current.size} محددة", color = SocialViolet, fontSize = 9.sp) }
        OutlinedTextField(cursorQuery, { cursorQuery = it }, label = { Text("ابحث باسم المسؤول") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = studioFieldColors())
        Row(Modifier.fillMaxWidth().padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The search box filters by plain substring. A chip's label shows a check when
            // selected, or a mention hint when "@name" already appears in the typed text. Tapping
            // removes a selected name or appends an unselected one.
            useful.filter { cursorQuery.isBlank() || it.contains(cursorQuery) }.forEach { name ->
                val selected = current.contains(name); val typed = typingText.contains("@$name")
                Text((if (selected) "@$name ✓" else if (typed) "إشارة: @$name" else "@$name"), Modifier.clickable { onMentionsChange(if (selected) current.filterNot { it == name } else current + name) }.background(if (selected) SocialViolet else SocialPanel, RoundedCornerShape(99.dp)).padding(horizontal = 9.dp, vertical = 6.dp), color = if (selected) Color.White else SocialMuted, fontSize = 9.sp)
            }
        }
    }
}

/**
 * Draws one post: the header, body, mentions, up to two attachment tiles, an optional poll, type
 * tags, reactions and an action row. It also owns the comments dialog and the report dialog. It
 * never changes the post it was given. Likes, votes and new comments go out through onUpdate as
 * copies, and reports go through onReport as kind, id and details.
 */
@Composable
fun SocialPostCard(post: SocialPost, onUpdate: (SocialPost) -> Unit, onReport: (String, String, String) -> Unit) {
    // The draft is remembered with post.comments as its key, so it resets whenever the comment
    // list changes, for example after a send comes back through onUpdate.
    var comment by remember(post.comments) { mutableStateOf("") }
    var showComments by remember { mutableStateOf(false) }
    var replyTo by remember { mutableStateOf("") }
    // Holds the kind ("post" or "comment") and the id of what is being reported; null keeps the
    // report dialog hidden.
    var reportTarget by remember { mutableStateOf<Pair<String, String>?>(null) }
    var reportDetails by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().background(SocialPanel, RoundedCornerShape(18.dp)).padding(15.dp)) {
        // The avatar shows the author's first character in upper case, which is empty for a blank
        // author. The subtitle prefixes the feeling, when present, to the joined types. The flag
        // opens the report dialog for the post's id.
        Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(42.dp).background(Brush.linearGradient(listOf(SocialPink, SocialViolet)), CircleShape), contentAlignment = Alignment.Center) { Text(post.author.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f).padding(horizontal = 10.dp)) { Text(post.author, color = SocialText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold); Text("${if (post.feeling.isNotBlank()) "يشعر بـ ${post.feeling} · " else ""}${post.types.joinToString(" · ")}", color = SocialMuted, fontSize = 10.sp) }; Text("⚑ إبلاغ", Modifier.clickable { reportTarget = Pair("post", post.id) }, color = Color(0xFFFF9BAA), fontSize = 10.sp) }
        if (post.body.isNotBlank()) Text(post.body, Modifier.padding(top = 12.dp), color = SocialText, fontSize = 13.sp, lineHeight = 21.sp)
        if (post.mentions.isNotEmpty()) Text(post.mentions.joinToString("  "), Modifier.padding(top = 5.dp), color = Color(0xFFD09AFF), fontSize = 11.sp)
        // Only the first two attachments get tiles. Any kind other than video or audio is labelled
        // as an image.
        if (post.attachments.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(top = 11.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            post.attachments.take(2).forEach { attachment ->
                Column(Modifier.weight(1f).height(115.dp).background(Brush.linearGradient(listOf(Color(0xFF40265E), Color(0xFF15152A), Color(0xFF6E2A8A))), RoundedCornerShape(14.dp)).padding(10.dp), verticalArrangement = Arrangement.Bottom) {
                    val label = when (attachment.kind) { "فيديو" -> "▶ فيديو"; "صوت" -> "♫ تسجيل صوتي"; else -> "▧ صورة" }
                    Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(attachment.name, color = Color.White.copy(alpha = .7f), fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Percentages divide by the total vote count, raised to at least 1 to avoid dividing by
        // zero. For example, {A: 3, B: 1} gives A a 0.75-wide bar and "75%", and B 25% by integer
        // division. Percentages appear only after the user has voted, and a tap votes through
        // selectPollOption.
        if (post.pollQuestion.isNotBlank()) Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(SocialPanel2, RoundedCornerShape(13.dp)).padding(12.dp)) { Text("▥  ${post.pollQuestion}", color = SocialText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); post.pollOptions.forEach { option -> val votes = maxOf(post.pollVotes.values.sum(), 1); val votesForOption = post.pollVotes[option] ?: 0; val percent = votesForOption.toFloat() / votes.toFloat(); Box(Modifier.fillMaxWidth().padding(top = 7.dp).background(Color(0xFF292237), RoundedCornerShape(10.dp)).clickable { selectPollOption(post, onUpdate, option) }.padding(10.dp)) { Box(Modifier.fillMaxWidth(percent.coerceIn(0f, 1f)).height(28.dp).background(Color(0x664C2D78), RoundedCornerShape(8.dp))); Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(option, Modifier.weight(1f), color = SocialText, fontSize = 11.sp); if (post.myPollVote.isNotBlank()) Text("${(votesForOption * 100 / votes)}%", color = Color(0xFFE0BCFF), fontSize = 10.sp) } } } }
        // Tags are shown only when the post has more than one type; a plain single-type post shows
        // none.
        if (post.types.size > 1) Row(Modifier.fillMaxWidth().padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) { post.types.forEach { Text("#$it", Modifier.background(Color(0xFF251B32), RoundedCornerShape(99.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFFCDA2FF), fontSize = 9.sp) } }
        // Every reaction glyph acts as the same like. Once the post is liked, tapping any of them
        // does nothing.
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(11.dp)) { listOf("❤️","🔥","😂","👏","🚀").forEach { reaction -> Text(reaction, Modifier.clickable { if (!post.liked) onUpdate(post.copy(likes = post.likes + 1, liked = true)) }, fontSize = 18.sp) } }
        Row(Modifier.fillMaxWidth().padding(top = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            // The heart shows the like count and goes through likePost, so repeated taps never
            // unlike.
            Text("${if(post.liked){"💜"}else{"♡"}} ${post.likes}", Modifier.clickable { likePost(onUpdate, post) }.padding(end = 18.dp), color = if(post.liked){SocialPink}else{SocialMuted})
            Text("◯ ${post.comments.size}", Modifier.clickable { showComments = true }.padding(end = 18.dp), color = SocialMuted)
            Text("↗ مشاركة · قريبًا", Modifier.padding(end = 12.dp), color = SocialMuted.copy(alpha = .55f))
            Spacer(Modifier.weight(1f))
            // The first ten characters of an ISO instant string are its year-month-day part.
            Text(post.createdAt.take(10), color = SocialMuted, fontSize = 9.sp)
        }
    }
    // The comments dialog fills 86% of the screen height. It lists the comments, or a prompt when
    // there are none, above an optional reply banner and the input row.
    if (showComments) Dialog(onDismissRequest = { showComments = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.86f).padding(horizontal = 14.dp).background(SocialPanel, RoundedCornerShape(24.dp)).padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("المحادثة", color = SocialText, fontSize = 19.sp, fontWeight = FontWeight.Bold); Text("${post.comments.size} تعليق · ردود مرتبة حسب السياق", Modifier.padding(top = 3.dp), color = SocialMuted, fontSize = 10.sp) }; Text("×", Modifier.clickable { showComments = false }.padding(5.dp), color = SocialMuted, fontSize = 25.sp) }
            HorizontalDivider(color = Color(0xFF30283C), modifier = Modifier.padding(vertical = 12.dp))
            if (post.comments.isEmpty()) Column(Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Text("ابدأ الحوار", color = SocialText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold); Text("اكتب أول تعليق على هذا المنشور.", Modifier.padding(top = 6.dp), color = SocialMuted, fontSize = 12.sp) } else LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                items(post.comments, key = { it.id }) { item ->
                    Column(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(31.dp).background(SocialViolet, CircleShape), contentAlignment = Alignment.Center) {
                                Text(item.author.take(1).uppercase(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.padding(horizontal = 7.dp).weight(1f)) {
                                Text(item.author, color = SocialText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                // The first sixteen characters with "T" replaced by a space show
                                // the date, hour and minute of an ISO timestamp.
                                Text(item.createdAt.take(16).replace("T", " "), color = SocialMuted, fontSize = 8.sp)
                            }
                            // Reply only records the comment's author; the target is attached when
                            // the next comment is sent.
                            Text("ردّ", Modifier.clickable { replyTo = item.author; showComments = true }.padding(2.dp), color = SocialMuted, fontSize = 10.sp)
                            Spacer(Modifier.width(8.dp))
                            Text("⚑", Modifier.clickable { reportTarget = Pair("comment", item.id) }.padding(2.dp), color = Color(0xFFFF6B6B), fontSize = 10.sp)
                        }
                        if (item.replyTo.isNotBlank()) {
                            Text("↳ رداً على ${item.replyTo}", color = Color(0xFFB6A6FF), fontSize = 9.sp, modifier = Modifier.padding(start = 38.dp, top = 3.dp))
                        }
                        Text(
                            item.text,
                            Modifier.padding(start = 38.dp, top = 4.dp).background(SocialPanel2, RoundedCornerShape(12.dp, 16.dp, 16.dp, 12.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
                            color = SocialText,
                            fontSize = 11.sp
                        )
                    }
                }
            }
            if (replyTo.isNotBlank()) Row(Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) { Text("رد على $replyTo", Modifier.weight(1f), color = Color(0xFFD8B4FF), fontSize = 10.sp); Text("إلغاء", Modifier.clickable { replyTo = "" }, color = SocialMuted, fontSize = 10.sp) }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(comment, { comment = it }, placeholder = { Text("اكتب تعليقك…") }, maxLines = 3, modifier = Modifier.weight(1f), shape = RoundedCornerShape(16.dp), colors = studioFieldColors()); Spacer(Modifier.width(8.dp))
                // A new comment is authored as "أنت" with trimmed text and the reply target
                // captured before both fields are cleared. It gets a fresh UUID as its id and is
                // appended to a copy of the comment list sent through onUpdate.
                Button({ if(comment.isNotBlank()){ val target = replyTo; onUpdate(post.copy(comments = post.comments + SocialComment(UUID.randomUUID().toString(), "أنت", comment.trim(), target)))
                        comment = ""; replyTo = ""
                    }
                }, enabled = comment.isNotBlank(), shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = SocialViolet), contentPadding = PaddingValues(horizontal = 17.dp, vertical = 14.dp)) { Text("➤") }
            }
        }
    }
    // A reason chip overwrites the details with that reason's text, and typed details are capped
    // at 500 characters. Sending reports the target kind, the id and the details, or a fixed
    // review phrase when blank. Every way out of the dialog clears both the target and the
    // details.
    reportTarget?.let { target -> AlertDialog(onDismissRequest = { reportTarget = null; reportDetails = "" }, title = { Text(if(target.first == "post") "إبلاغ عن منشور" else "إبلاغ عن تعليق", color = SocialText) }, text = { Column { Text("اختر السبب أو أضف تفاصيل تساعد فريق الإشراف.", color = SocialMuted, fontSize = 11.sp); Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("إساءة", "تحرش", "معلومات مضللة").forEach { reason -> FilterChip(selected = reportDetails == reason, onClick = { reportDetails = reason }, label = { Text(reason, fontSize = 10.sp) }) } }; OutlinedTextField(reportDetails, { reportDetails = it.take(500) }, label = { Text("تفاصيل الإبلاغ") }, modifier = Modifier.fillMaxWidth().padding(top = 9.dp), colors = studioFieldColors()) } }, confirmButton = { TextButton({ onReport(target.first, target.second, reportDetails.ifBlank { "مراجعة مطلوبة" }); reportTarget = null; reportDetails = "" }) { Text("إرسال البلاغ") } }, dismissButton = { TextButton({ reportTarget = null; reportDetails = "" }) { Text("إلغاء") } }, containerColor = SocialPanel) }
}

@Composable
private fun SocialMiniPost(post: SocialPost) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(SocialPanel2, RoundedCornerShape(14.dp)).padding(12.dp)) {
        // The author name takes the free width, and the post's visibility label sits at the end of
        // the same line.
        Row { Text(post.author, Modifier.weight(1f), color = SocialText, fontWeight = FontWeight.SemiBold); Text(post.visibility, color = SocialViolet, fontSize = 10.sp) }
        // Falls back to kind when the body is blank, and to a generic label when kind is null.
        Text(post.body.ifBlank { post.kind ?: "محتوى" }, color = SocialMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shows the account card, which switches between view and edit modes, followed by quick stats,
 * image tiles from posts, up to four of the user's own posts, wallet status, settings cards and a
 * second logout button. Status, email and notices live only in this composable's remembered state.
 */
@Composable
internal fun SocialProfileSection(me: UserSession, posts: List<SocialPost>, logout: () -> Unit) {
    var editMode by remember { mutableStateOf(false) }
    // The status starts from the role title, or from the raw role when the title is blank.
    var statusText by remember { mutableStateOf(me.roleTitle.ifBlank { me.role }) }
    var accountNotice by remember { mutableStateOf("") }
    var currentEmail by remember { mutableStateOf(me.email) }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SocialSection("حسابي الاجتماعي")
            Spacer(Modifier.weight(1f))
            // Leaving edit mode keeps whatever was typed, because the fields write straight into
            // the same state that view mode displays.
            TextButton({ editMode = !editMode }) { Text(if (editMode) "إلغاء" else "تعديل") }
        }

        Column(Modifier.fillMaxWidth().background(SocialPanel, RoundedCornerShape(18.dp)).padding(14.dp)) {
            if (editMode) {
                Text("الحالة الشخصية", color = SocialText, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(statusText, { statusText = it }, label = { Text("تحديث الحالة") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = studioFieldColors())
                // Saving the status only leaves edit mode. The text stays in local state and is
                // not sent anywhere.
                Button({ editMode = false }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = SocialViolet)) { Text("حفظ الحالة") }
                Text("تعديل الإيميل وكلمة المرور", color = SocialText, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
                OutlinedTextField(currentEmail, { currentEmail = it }, label = { Text("الإيميل") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = studioFieldColors())
                OutlinedTextField(
                    "", 
                    { }, 
                    label = { Text("كلمة المرور الجديدة") }, 
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp), 
                    colors = studioFieldColors()
                )
                Button({ 
                    accountNotice = "جاري التحديث..."
                    NoxApi.updateAccount(me.token, currentEmail, "Google_Bearer_Dynamic_Auth") { r ->
                        accountNotice = NoxApi.errorMessage(r, "تم تحديث الحسابات بنجاح")
                    }
                }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = SocialViolet)) { Text("حفظ الإيميل وكلمة المرور") }
                if (accountNotice.isNotEmpty()) Text(accountNotice, color = SocialSuccess, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
                Button({ accountNotice = "إعداد التحقق الثنائي للخطوات..." }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = SocialPanel2)) { Text("إعداد التحقق الثنائي للخطوات") }
            } else {
                Text(me.fullName, color = SocialText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(currentEmail, color = SocialMuted, fontSize = 12.sp)
                Text(statusText, color = SocialViolet, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            }
            Button(logout, modifier = Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2038))) { Text("تسجيل الخروج") }
        }

        Text("إحصائيات سريعة", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The post count is the size of the list passed in, not a count of the user's own
            // posts.
            SocialSettingsCard("المنشورات", posts.size.toString(), Modifier.weight(1f))
            SocialSettingsCard("الرفرف", "محفوظ", Modifier.weight(1f))
            SocialSettingsCard("صورة الملف", me.roleTitle.ifBlank { "افتراضي" }, Modifier.weight(1f))
        }

        Text("الصور", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        // Posts with at least one image attachment, at most six, each become a tile. The number on
        // a tile is that post's total attachments of every kind.
        val profileImages = posts.filter { it.attachments.any { attachment -> attachment.kind == "صورة" } }.take(6)
        if (profileImages.isEmpty()) {
            Text("سيجمع البروفايل تلقائيًا الصور الرئيسية من منشوراتك.", color = SocialMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp))
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                profileImages.forEach { post ->
                    Box(Modifier.weight(1f).height(90.dp).background(Brush.linearGradient(listOf(Color(0xFF6A3B7A), Color(0xFF2A2058))), RoundedCornerShape(10.dp)).padding(7.dp), contentAlignment = Alignment.BottomCenter) {
                        Text(post.attachments.count().toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        Text("منشوراتي", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        // A post counts as the user's own when its owner equals the session email, its author
        // equals the full name, or its ownerType is "social_user". At most four are listed.
        val mine = posts.filter { it.owner == me.email || it.author == me.fullName || it.ownerType == "social_user" }.take(4)
        if (mine.isEmpty()) Text("منشوراتك تظهر هنا بعد نشرها من منصة تغريدات.", color = SocialMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp)) else mine.forEach { SocialMiniPost(it) }

        Text("الحالة البنكية البشرية", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        // A null or blank wallet value shows the waiting label; anything else shows as connected.
        val hasWallet = !me.platformWallet.isNullOrBlank()
        Row(Modifier.fillMaxWidth().background(SocialPanel, RoundedCornerShape(13.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("المحفظة الأساسية", Modifier.weight(1f), color = SocialText, fontSize = 11.sp)
            Text(if (hasWallet) "متصلة ✓" else "بانتظار الربط", color = if(hasWallet){ SocialSuccess } else { SocialMuted }, fontSize = 10.sp)
        }

        Text("الإعدادات والأمان", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SocialSettingsCard("المعاملات", "قريبًا", Modifier.weight(1f))
            SocialSettingsCard("لغة التطبيق", "عربي", Modifier.weight(1f))
            SocialSettingsCard("سرعة الشبكة", "عالية", Modifier.weight(1f))
        }

        // This button triggers the same logout callback as the one inside the account card.
        Button(logout, modifier = Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = SocialPanel)) { Text("إغلاق الجلسة الحالية") }
    }
}

/**
 * Small label-over-value tile used for the stats and settings rows; the caller supplies its width
 * through the modifier.
 */
@Composable
private fun SocialSettingsCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier.background(SocialPanel, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Text(title, color = SocialMuted, fontSize = 10.sp)
        Text(value, color = SocialText, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(top = 5.dp))
    }
}

private fun readComment(commentState: MutableState<String>): String = commentState.value
private fun setComment(commentState: MutableState<String>, v: String) { commentState.value = v }
private fun readShowComments(commentsState: MutableState<Boolean>): Boolean = commentsState.value
private fun setShowComments(commentsState: MutableState<Boolean>, v: Boolean) { commentsState.value = v }
private fun readReplyTo(replyState: MutableState<String>): String = replyState.value
private fun setReplyTo(replyState: MutableState<String>, v: String) { replyState.value = v }
private fun readReportDetails(reportState: MutableState<String>): String = reportState.value
private fun setReportDetails(reportState: MutableState<String>, v: String) { reportState.value = v }
private fun readReportTarget(targetState: MutableState<Pair<String, String>?>): Pair<String, String>? = targetState.value
private fun setReportTarget(targetState: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { targetState.value = v }

private fun toggleLike(onUpdate: (SocialPost) -> Unit, p: SocialPost) {
    val nowLiked = !p.liked
    onUpdate(p.copy(liked = nowLiked, likes = max(0, p.likes + if (nowLiked) 1 else -1)))
}

// A post accepts only one poll vote from the current user.
private fun voteOnPoll(p: SocialPost, onUpdate: (SocialPost) -> Unit, option: String) {
    if (p.myPollVote.isNotBlank()) return
    onUpdate(
        p.copy(
            myPollVote = option,
            pollVotes = p.pollVotes + (option to ((p.pollVotes[option] ?: 0) + 1))
        )
    )
}

// Reel preview card: gradient background, side action counters and bottom caption.
@Composable
private fun ReelCard(
    post: SocialPost,
    onUpdate: (SocialPost) -> Unit,
    onReport: (String, String, String) -> Unit
) {
    // The card is a fixed 590.dp tall. The preview glyph is centred, the action column sits at the
    // end edge and the caption block at the bottom start.
    Box(
        Modifier
            .fillMaxWidth()
            .height(590.dp)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF241740),
                        Color(0xFF561F77),
                        Color(0xFF11101A)
                    )
                ),
                RoundedCornerShape(22.dp)
            )
    ) {
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("◉", color = Color.White.copy(alpha = .75f), fontSize = 45.sp)
            Text("معاينة ريلز", color = Color.White.copy(alpha = .7f), fontSize = 11.sp)
        }

        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Text(
                (if (post.liked) "💜" else "♡") + "\n${post.likes}",
                Modifier.clickable {
                    // Unlike the feed card, this heart toggles. A liked post with 5 likes becomes
                    // unliked with 4, and tapping again restores liked with 5.
                    onUpdate(
                        post.copy(
                            liked = !post.liked,
                            likes = if (post.liked) post.likes - 1 else post.likes + 1
                        )
                    )
                },
                color = Color.White
            )
            // The comment count is display only here; no dialog opens from a reel.
            Text("◯\n${post.comments.size}", color = Color.White.copy(alpha = .7f))
            Text("↗\nمشاركة", color = Color.White)
            Text(
                "⚑\nإبلاغ",
                Modifier.clickable { onReport("reel", post.author, post.body) },
                color = Color(0xFFFFA0AF),
                fontSize = 10.sp
            )
        }

        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(17.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("@${post.author}   متابعة +", color = Color.White, fontWeight = FontWeight.Bold)
            if (post.body.isNotBlank()) {
                Text(
                    post.body,
                    Modifier.padding(top = 7.dp),
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Mentions are joined with two spaces. A post without mentions still adds an empty
            // line with its top padding.
            Text(
                post.mentions.joinToString("  "),
                Modifier.padding(top = 4.dp),
                color = Color(0xFFE2B5FF),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Pill-shaped button made of an icon and a title; clickable comes after the background, so the
 * whole pill responds to taps.
 */
@Composable
private fun StudioAction(
    title: String,
    icon: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .background(SocialPanel, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(icon, color = SocialPink, fontSize = 19.sp)
        Text(
            title,
            color = SocialText,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 7.dp)
        )
    }
}

/**
 * Centred placeholder card with a glyph, a title and a detail. The create button is drawn only
 * when showButton is true, so onCreate is ignored otherwise.
 */
@Composable
private fun StudioEmpty(
    title: String,
    detail: String,
    onCreate: () -> Unit,
    showButton: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(SocialPanel, RoundedCornerShape(18.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("✦", color = SocialPink, fontSize = 34.sp)
        Text(
            title,
            color = SocialText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
        Text(
            detail,
            color = SocialMuted,
            fontSize = 11.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
        if (showButton) {
            TextButton(onClick = onCreate) {
                Text("إنشاء", color = SocialPink)
            }
        }
    }
}

/**
 * Reads the display-name column for the uri and takes the first row. A null cursor, an empty
 * result or a null name fall back to the generic label. Any exception thrown by the query gives
 * the same label through runCatching. use closes the cursor in every case.
 */
internal fun displayName(context: Context, uri: Uri): String = runCatching {
    context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: "وسيط"
}.getOrDefault("وسيط")

@Suppress("DEPRECATION")
private fun createMediaRecorder(context: Context): MediaRecorder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
    else MediaRecorder()

// Shared outlined text field colours for the studio inputs.
@Composable
internal fun studioFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SocialText,
    unfocusedTextColor = SocialText,
    cursorColor = SocialPink,
    focusedBorderColor = SocialViolet,
    unfocusedBorderColor = Color(0xFF343041)
)

/**
 * SocialChipBg backs each emoji cell, SocialSuccess colours positive status text, and GlassStroke
 * and NoxRed are the chat card outline and the unread badge fill.
 */
internal val SocialChipBg = Color(0xFF221C30)
internal val SocialSuccess = Color(0xFF71E0B1)
private val GlassStroke = Color(0x33FFFFFF)
private val NoxRed = Color(0xFFFF4D6D)

/**
 * Title above two equal-width actions: one opens reels and the other starts a new post.
 */
@Composable
private fun PulseFeedHeader(onReels: () -> Unit, onCreate: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("نبض NOX", color = SocialText, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StudioAction("ريلز", "▶", Modifier.weight(1f), onReels)
            StudioAction("منشور جديد", "✎", Modifier.weight(1f), onCreate)
        }
    }
}

/**
 * The only empty-state call in this code that passes showButton true, so the feed's empty card
 * offers a create button.
 */
@Composable
private fun EmptyFeedPrompt(onCreate: () -> Unit) {
    StudioEmpty("لا توجد منشورات بعد", "كن أول من ينشر في الشبكة.", onCreate, showButton = true)
}

/** A round initial; the picture address is not fetched, and ring draws a pink outline. */
@Composable
private fun RingAvatar(avatarUrl: String, name: String, ring: Boolean, size: Dp) {
    Box(if (ring) Modifier.border(2.dp, SocialPink, CircleShape).padding(2.dp) else Modifier) { Avatar(name, SocialViolet, size) }
}

/**
 * Filled circle with the name's first character in upper case; a blank name leaves the circle
 * empty.
 */
@Composable
private fun Avatar(name: String, color: Color, size: Dp) {
    Box(Modifier.size(size).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Bold section heading with vertical padding, used above the profile card.
 */
@Composable
internal fun SocialSection(title: String) {
    Text(title, color = SocialText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
}

/** The studio's pinned posts and reels, newest first. */
@Composable
private fun PinsAndReelsBlock(posts: List<SocialPost>, pins: List<SocialPost>, reels: List<SocialPost>, localStore: EncryptedLocalStore) {
    // The header counts pins, reels and all posts. The list below is pins followed by reels, with
    // distinctBy keeping the first copy of each id. A post that is both pinned and a reel
    // therefore appears once, from the pins list, with the pin marker. Rows fall back to the
    // joined types when the body is blank.
    Column(Modifier.fillMaxWidth().background(SocialPanel, RoundedCornerShape(18.dp)).padding(12.dp)) {
        Text("المثبتة ${pins.size} · الريلز ${reels.size} · المنشورات ${posts.size}", color = SocialText, fontWeight = FontWeight.SemiBold)
        (pins + reels).distinctBy { it.id }.forEach { Text((if (it.isPinned) "📌 " else "▶ ") + it.body.ifBlank { it.types.joinToString(" · ") }, color = SocialMuted, fontSize = 11.sp, maxLines = 1) }
    }
}

/** A studio post: the shared card plus pin and reel toggles, each list saved under its own name. */
@Composable
private fun PostCard(post: SocialPost, localStore: EncryptedLocalStore, pins: MutableList<SocialPost>, reels: MutableList<SocialPost>, onEdit: (SocialPost) -> Unit, onComment: () -> Unit) {
    Column {
        // The card shows username as the author. Any edit coming back is given the stored author
        // again before onEdit, so the display swap never reaches the saved post. Reports from this
        // card are discarded.
        SocialPostCard(post.copy(author = post.username), { onEdit(it.copy(author = post.author)) }, { _, _, _ -> })
        Row {
            // Membership is checked by id, because the lists hold flagged copies rather than the
            // same objects.
            val pinned = pins.any { it.id == post.id }
            val reel = reels.any { it.id == post.id }
            // A copy with the matching flag set is what gets stored, so entries in pins always
            // carry isPinned and entries in reels always carry isReel.
            TextButton({ toggleSaved(pins, post.copy(isPinned = true), "pins", localStore) }) { Text(if (pinned) "إلغاء التثبيت" else "تثبيت") }
            TextButton({ toggleSaved(reels, post.copy(isReel = true), "reels", localStore) }) { Text(if (reel) "إزالة من الريلز" else "إلى الريلز") }
            TextButton(onComment) { Text("الردود") }
        }
    }
}

/**
 * Removes every entry with the post's id. If nothing was removed, the post is inserted at the
 * front instead. For example, toggling an unpinned post adds it at index 0, and toggling it again
 * removes it. Either way the whole list is saved under the given name afterwards.
 */
private fun toggleSaved(list: MutableList<SocialPost>, post: SocialPost, name: String, localStore: EncryptedLocalStore) {
    if (!list.removeAll { it.id == post.id }) list.add(0, post)
    localStore.saveJsonList(name, list) { it.toJson() }
}

/**
 * Replaces the first post with the same id in place. A post not found (index -1) leaves the list
 * unchanged rather than being added.
 */
private fun replacePost(posts: MutableList<SocialPost>, updated: SocialPost) {
    val index = posts.indexOfFirst { it.id == updated.id }
    if (index >= 0) posts[index] = updated
}

private fun buildAttachments(uris: List<Uri>, context: Context, localStore: EncryptedLocalStore): List<DraftAttachment> =
    uris.map { localStore.importAttachment(context, it) }
