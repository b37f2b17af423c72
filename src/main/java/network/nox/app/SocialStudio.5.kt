package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val SocialPanel = Color(0xFF14121E)
private val SocialPanel2 = Color(0xFF1C1928)
private val SocialViolet = Color(0xFF9A5DFF)
private val SocialPink = Color(0xFFD134FF)
private val SocialText = Color(0xFFF5F0FF)
private val SocialMuted = Color(0xFFAAA2BA)

/**
 * Each post takes one poll vote. Once myPollVote is set, further taps are ignored, so a vote is
 * never moved or counted twice.
 */
private fun selectPollOption(post: SocialPost, onUpdate: (SocialPost) -> Unit, option: String) {
    if (post.myPollVote.isNotBlank()) return
    val nextVotes = post.pollVotes.toMutableMap()
    // An option missing from the map starts at 0, so the first vote for it stores 1.
    nextVotes[option] = (nextVotes[option] ?: 0) + 1
    onUpdate(post.copy(pollVotes = nextVotes, myPollVote = option))
}

/**
 * Liking only ever sets liked to true. A second tap leaves the count as it is, and nothing here
 * unlikes.
 */
private fun likePost(onUpdate: (SocialPost) -> Unit, target: SocialPost) {
    onUpdate(target.copy(likes = if (target.liked) target.likes else target.likes + 1, liked = true))
}

/**
 * mapOf keeps insertion order, so the suggestions for an empty query are stable: the first 8
 * distinct tags in the order listed.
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
    val q = text.trim()
    if (q.isEmpty()) return map.values.flatten().distinct().take(8)
    // A match works both ways, so the query may be part of a type name or contain a whole type
    // name. When nothing matches, a fixed fallback list is returned instead of an empty one.
    return map.filterKeys { it.contains(q) || q.contains(it) }.values.flatten().ifEmpty { listOf("تجارة إلكترونية", "اقتصاد ريدي", "خدمات منزلية") }
}

/**
 * Branches are checked in order and the first hit wins. A text that mentions both family and tech
 * gets the first label. An empty result means the card shows no feeling.
 */
fun socialFeeling(author: String, text: String): String {
    val joined = "$author $text"
    return when {
        joined.contains("عائل") || joined.contains("ولائم") -> "متحمس"
        joined.contains("تقنية") || joined.contains("أفكار") -> "ملهم"
        joined.contains("عقار") || joined.contains("مجمع") || joined.contains("كمبوند") -> "مستعد للاستثمار"
        joined.contains("خدم") || joined.contains("رياضة") -> "جاهز للمهمة"
        else -> ""
    }
}

fun socialMentions(users: List<String>, text: String): List<String> {
    val cleaned = text.replace("\\s+".toRegex(), " ")
    return users.map { it.trim().removePrefix("@") }.filter { it.isNotBlank() && cleaned.contains("@$it") }
}

@Composable
fun SocialMentionPicker(users: List<String>, typingText: String, current: List<String>, onMentionsChange: (List<String>) -> Unit) {
    var cursorQuery by remember { mutableStateOf("") }
    // Duplicates and blank names are dropped, and at most 40 names are offered.
    val useful = users.distinct().filter { it.isNotBlank() }.take(40)
    Column(Modifier.fillMaxWidth().background(SocialPanel2, RoundedCornerShape(14.dp)).padding(11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text("الإشارة إلى مسؤولي الشركة", color = SocialText, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); if (current.isNotEmpty()) Text("${current.size} محددة", color = SocialViolet, fontSize = 9.sp) }
        OutlinedTextField(cursorQuery, { cursorQuery = it }, label = { Text("ابحث باسم المسؤول") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = studioFieldColors())
        Row(Modifier.fillMaxWidth().padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank search shows every name. Otherwise the filter is a plain, case-sensitive
            // substring match.
            useful.filter { cursorQuery.isBlank() || it.contains(cursorQuery) }.forEach { name ->
                val selected = current.contains(name); val typed = typingText.contains("@$name")
                // A chip that is both selected and typed shows as selected. Tapping toggles the
                // name in or out of the current list.
                Text((if (selected) "@$name ✓" else if (typed) "إشارة: @$name" else "@$name"), Modifier.clickable { onMentionsChange(if (selected) current.filterNot { it == name } else current + name) }.background(if (selected) SocialViolet else SocialPanel, RoundedCornerShape(99.dp)).padding(horizontal = 9.dp, vertical = 6.dp), color = if (selected) Color.White else SocialMuted, fontSize = 9.sp)
            }
        }
    }
}

@Composable
fun SocialPostCard(post: SocialPost, onUpdate: (SocialPost) -> Unit, onReport: (String, String, String) -> Unit) {
    // Keyed on the comment list, so the draft is cleared whenever comments change, including right
    // after this card posts one.
    var comment by remember(post.comments) { mutableStateOf("") }
    var showComments by remember { mutableStateOf(false) }
    var replyTo by remember { mutableStateOf("") }
    // The pair holds the target kind ("post" or "comment") and that item's id. It is passed on to
    // onReport in that order, and null means no report dialog is open.
    var reportTarget by remember { mutableStateOf<Pair<String, String>?>(null) }
    var reportDetails by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().background(SocialPanel, RoundedCornerShape(18.dp)).padding(15.dp)) {
        // An empty author gives an empty initial in the avatar.
        Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(42.dp).background(Brush.linearGradient(listOf(SocialPink, SocialViolet)), CircleShape), contentAlignment = Alignment.Center) { Text(post.author.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f).padding(horizontal = 10.dp)) { Text(post.author, color = SocialText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold); Text("${if (post.feeling.isNotBlank()) "يشعر بـ ${post.feeling} · " else ""}${post.types.joinToString(" · ")}", color = SocialMuted, fontSize = 10.sp) }; Text("⚑ إبلاغ", Modifier.clickable { reportTarget = Pair("post", post.id) }, color = Color(0xFFFF9BAA), fontSize = 10.sp) }
        if (post.body.isNotBlank()) Text(post.body, Modifier.padding(top = 12.dp), color = SocialText, fontSize = 13.sp, lineHeight = 21.sp)
        if (post.mentions.isNotEmpty()) Text(post.mentions.joinToString("  "), Modifier.padding(top = 5.dp), color = Color(0xFFD09AFF), fontSize = 11.sp)
        if (post.attachments.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(top = 11.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only the first two attachments are drawn.
            post.attachments.take(2).forEach { attachment ->
                Column(Modifier.weight(1f).height(115.dp).background(Brush.linearGradient(listOf(Color(0xFF40265E), Color(0xFF15152A), Color(0xFF6E2A8A))), RoundedCornerShape(14.dp)).padding(10.dp), verticalArrangement = Arrangement.Bottom) {
                    val label = when (attachment.kind) { "فيديو" -> "▶ فيديو"; "صوت" -> "♫ تسجيل صوتي"; else -> "▧ صورة" }
                    Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(attachment.name, color = Color.White.copy(alpha = .7f), fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The total is floored at 1 so a poll with no votes yet divides by 1 and every bar stays
        // empty. Percentages use integer division, so votes {a: 2, b: 1} show 66% and 33%, and the
        // figures only appear once the user has voted.
        if (post.pollQuestion.isNotBlank()) Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(SocialPanel2, RoundedCornerShape(13.dp)).padding(12.dp)) { Text("▥  ${post.pollQuestion}", color = SocialText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); post.pollOptions.forEach { option -> val votes = maxOf(post.pollVotes.values.sum(), 1); val votesForOption = post.pollVotes[option] ?: 0; val percent = votesForOption.toFloat() / votes.toFloat(); Box(Modifier.fillMaxWidth().padding(top = 7.dp).background(Color(0xFF292237), RoundedCornerShape(10.dp)).clickable { selectPollOption(post, onUpdate, option) }.padding(10.dp)) { Box(Modifier.fillMaxWidth(percent.coerceIn(0f, 1f)).height(28.dp).background(Color(0x664C2D78), RoundedCornerShape(8.dp))); Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(option, Modifier.weight(1f), color = SocialText, fontSize = 11.sp); if (post.myPollVote.isNotBlank()) Text("${(votesForOption * 100 / votes)}%", color = Color(0xFFE0BCFF), fontSize = 10.sp) } } } }
        // The tag row appears only with two or more types, since one type already shows in the
        // header line.
        if (post.types.size > 1) Row(Modifier.fillMaxWidth().padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) { post.types.forEach { Text("#$it", Modifier.background(Color(0xFF251B32), RoundedCornerShape(99.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFFCDA2FF), fontSize = 9.sp) } }
        // Every reaction emoji goes through the same single like, so after any one of them the
        // others add nothing.
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(11.dp)) { listOf("❤️","🔥","😂","👏","🚀").forEach { reaction -> Text(reaction, Modifier.clickable { if (!post.liked) onUpdate(post.copy(likes = post.likes + 1, liked = true)) }, fontSize = 18.sp) } }
        Row(Modifier.fillMaxWidth().padding(top = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${if(post.liked){"💜"}else{"♡"}} ${post.likes}", Modifier.clickable { likePost(onUpdate, post) }.padding(end = 18.dp), color = if(post.liked){SocialPink}else{SocialMuted})
            Text("◯ ${post.comments.size}", Modifier.clickable { showComments = true }.padding(end = 18.dp), color = SocialMuted)
            Text("↗ مشاركة · قريبًا", Modifier.padding(end = 12.dp), color = SocialMuted.copy(alpha = .55f))
            Spacer(Modifier.weight(1f))
            // The first 10 characters of an ISO-style timestamp are the date alone.
            Text(post.createdAt.take(10), color = SocialMuted, fontSize = 9.sp)
        }
    }
    if (showComments) Dialog(onDismissRequest = { showComments = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.86f).padding(horizontal = 14.dp).background(SocialPanel, RoundedCornerShape(24.dp)).padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("المحادثة", color = SocialText, fontSize = 19.sp, fontWeight = FontWeight.Bold); Text("${post.comments.size} تعليق · ردود مرتبة حسب السياق", Modifier.padding(top = 3.dp), color = SocialMuted, fontSize = 10.sp) }; Text("×", Modifier.clickable { showComments = false }.padding(5.dp), color = SocialMuted, fontSize = 25.sp) }
            HorizontalDivider(color = Color(0xFF30283C), modifier = Modifier.padding(vertical = 12.dp))
            if (post.comments.isEmpty()) Column(Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Text("ابدأ الحوار", color = SocialText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold); Text("اكتب أول تعليق على هذا المنشور.", Modifier.padding(top = 6.dp), color = SocialMuted, fontSize = 12.sp) } else LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                // Keys must be unique per comment. Two comments sharing an id would break this
                // list.
                items(post.comments, key = { it.id }) { item ->
                    Column(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(31.dp).background(SocialViolet, CircleShape), contentAlignment = Alignment.Center) {
                                Text(item.author.take(1).uppercase(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.padding(horizontal = 7.dp).weight(1f)) {
                                Text(item.author, color = SocialText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                // Assumes an ISO-style timestamp. The first 16 characters are date
                                // and minutes, and the "T" separator becomes a space.
                                Text(item.createdAt.take(16).replace("T", " "), color = SocialMuted, fontSize = 8.sp)
                            }
                            Text("ردّ", Modifier.clickable { replyTo = item.author; showComments = true }.padding(2.dp), color = SocialMuted, fontSize = 10.sp)
                            Spacer(Modifier.width(8.dp))
                            Text("⚑", Modifier.clickable { reportTarget = Pair("comment", item.id) }.padding(2.dp), color = Color(0xFFFF6B6B), fontSize = 10.sp)
                        }
                        if (item.replyTo.isNotBlank()) {
                            Text("↳ رداً على ${item.replyTo}", color = Color(0xFFB6A6FF), fontSize = 9.sp, modifier = Modifier.padding(start = 38.dp, top = 3.dp))
                        }
                        Text(
                            item.body,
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
                // The reply target is copied before replyTo is cleared below, so the new comment
                // keeps the name being answered. Each comment gets a fresh UUID because the list
                // below is keyed by comment id.
                Button({ if(comment.isNotBlank()){ val target = replyTo; onUpdate(post.copy(comments = post.comments + SocialComment(java.util.UUID.randomUUID().toString(), "أنت", comment.trim(), target)))
                        comment = ""; replyTo = ""
                    }
                }, enabled = comment.isNotBlank(), shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = SocialViolet), contentPadding = PaddingValues(horizontal = 17.dp, vertical = 14.dp)) { Text("➤") }
            }
        }
    }
    // Choosing a chip replaces any typed details with the reason text. A chip shows as selected
    // only while the details exactly equal it. Typed details are capped at 500 characters, and
    // blank details are sent as a default review request. Every way out of the dialog clears both
    // the target and the details.
    reportTarget?.let { target -> AlertDialog(onDismissRequest = { reportTarget = null; reportDetails = "" }, title = { Text(if(target.first == "post") "إبلاغ عن منشور" else "إبلاغ عن تعليق", color = SocialText) }, text = { Column { Text("اختر السبب أو أضف تفاصيل تساعد فريق الإشراف.", color = SocialMuted, fontSize = 11.sp); Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("إساءة", "تحرش", "معلومات مضللة").forEach { reason -> FilterChip(selected = reportDetails == reason, onClick = { reportDetails = reason }, label = { Text(reason, fontSize = 10.sp) }) } }; OutlinedTextField(reportDetails, { reportDetails = it.take(500) }, label = { Text("تفاصيل الإبلاغ") }, modifier = Modifier.fillMaxWidth().padding(top = 9.dp), colors = studioFieldColors()) } }, confirmButton = { TextButton({ onReport(target.first, target.second, reportDetails.ifBlank { "مراجعة مطلوبة" }); reportTarget = null; reportDetails = "" }) { Text("إرسال البلاغ") } }, dismissButton = { TextButton({ reportTarget = null; reportDetails = "" }) { Text("إلغاء") } }, containerColor = SocialPanel) }
}

@Composable
private fun SocialMiniPost(post: SocialPost) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(SocialPanel2, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Row { Text(post.author, Modifier.weight(1f), color = SocialText, fontWeight = FontWeight.SemiBold); Text(post.visibility, color = SocialViolet, fontSize = 10.sp) }
        // Falls back to KIND when the body is blank, and to a generic label when KIND is null.
        Text(post.body.ifBlank { post.KIND ?: "محتوى" }, color = SocialMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SocialProfileSection(me: UserSession, posts: List<SocialPost>, logout: () -> Unit) {
    var editMode by remember { mutableStateOf(false) }
    // Starts from roleTitle, or from role when roleTitle is blank. It lives only in this
    // composition, so saving the status below just leaves edit mode.
    var statusText by remember { mutableStateOf(me.roleTitle.ifBlank { me.role }) }
    var accountNotice by remember { mutableStateOf("") }
    // Seeded once from the session. Later changes to me.email do not reset the edited value.
    var currentEmail by remember { mutableStateOf(me.email) }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SocialSection("حسابي الاجتماعي")
            Spacer(Modifier.weight(1f))
            TextButton({ editMode = !editMode }) { Text(if (editMode) "إلغاء" else "تعديل") }
        }

        Column(Modifier.fillMaxWidth().background(SocialPanel, RoundedCornerShape(18.dp)).padding(14.dp)) {
            if (editMode) {
                Text("الحالة الشخصية", color = SocialText, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(statusText, { statusText = it }, label = { Text("تحديث الحالة") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = studioFieldColors())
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
                    ApiClient.updateAccount(me.token, currentEmail, "Google_Bearer_Dynamic_Auth") { r ->
                        accountNotice = ApiClient.errorMessage(r, "تم تحديث الحسابات بنجاح")
                    }
                }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = SocialViolet)) { Text("حفظ الإيميل وكلمة المرور") }
                // The notice always uses the success colour, whatever message the update callback
                // wrote.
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
            SocialSettingsCard("المنشورات", posts.size.toString(), Modifier.weight(1f))
            SocialSettingsCard("الرفرف", "محفوظ", Modifier.weight(1f))
            SocialSettingsCard("صورة الملف", me.roleTitle.ifBlank { "افتراضي" }, Modifier.weight(1f))
        }

        Text("الصور", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        // Keeps posts with at least one image attachment, first 6 only. The number in each tile
        // counts all of that post's attachments, of every kind.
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
        // Any one of the three conditions is enough for a post to count as the user's own. Only
        // the first 4 matches are shown.
        val mine = posts.filter { it.owner == me.email || it.author == me.fullName || it.ownerType == "social_user" }.take(4)
        if (mine.isEmpty()) Text("منشوراتك تظهر هنا بعد نشرها من منصة تغريدات.", color = SocialMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp)) else mine.forEach { SocialMiniPost(it) }

        Text("الحالة البنكية البشرية", color = SocialText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        // A null or blank wallet value both count as not linked.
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

        Button(logout, modifier = Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = SocialPanel)) { Text("إغلاق الجلسة الحالية") }
    }
}

@Composable
private fun SocialSettingsCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier.background(SocialPanel, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Text(title, color = SocialMuted, fontSize = 10.sp)
        Text(value, color = SocialText, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(top = 5.dp))
    }
}
