package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PulseFeedScreen(posts: List<SocialPost>, modifier: Modifier = Modifier, onCreate: () -> Unit, onReels: () -> Unit, onReport: (String, String, String) -> Unit = { _,_,_ -> }, onUpdate: (SocialPost) -> Unit) {
    LazyColumn(modifier, contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PulseFeedHeader(onReels, onCreate) }
        // The header is always the first item, so the empty prompt appears below it rather than
        // replacing the screen.
        if (posts.isEmpty()) item { EmptyFeedPrompt(onCreate) }
        // Items are keyed by post id, so the feed must not hold two posts with the same id.
        // Compose's LazyColumn throws on duplicate keys.
        items(posts, { it.id }) { PulseFeedItem(it, onUpdate, onReport) }
    }
}

@Composable
fun ReelsScreen(posts: List<SocialPost>, modifier: Modifier = Modifier, onReport: (String, String, String) -> Unit = { _,_,_ -> }, onUpdate: (SocialPost) -> Unit) {
    // A post counts as a reel if it is flagged as one or if its types list contains this string. A
    // tagged non-reel post still shows here.
    val reels = posts.filter { it.reel || it.types.contains("فيديو") }
    // This empty state passes a no-op action, unlike the chats screen, which wires its empty state
    // to onNew.
    if (reels.isEmpty()) Box(modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) { StudioEmpty("ريلز NOX", "اختَر فيديو من محرر المنشور وفعّل خيار نشره كريل.", {}) }
    else LazyColumn(modifier, contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) { items(reels, { it.id }) { ReelItem(it, onUpdate, onReport) } }
}

@Composable
fun ChatsScreen(chats: List<ChatConversation>, modifier: Modifier = Modifier, onOpen: (ChatConversation) -> Unit, onNew: () -> Unit, onOpenFolder: () -> Unit) {
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (chats.isEmpty()) item { StudioEmpty("لا توجد محادثات", "ابدأ محادثة جديدة بالمسروجات أو اربط جهة NOX.", onNew) }
        // Keyed by conversation id, so duplicate ids would make LazyColumn throw.
        items(chats, { it.id }) {
            Row(Modifier.fillMaxWidth().clickable { onOpen(it) }.background(GlassFill, RoundedCornerShape(20.dp)).border(1.dp, GlassStroke, RoundedCornerShape(20.dp)).padding(11.dp), Arrangement.spacedBy(11.dp), Alignment.CenterVertically) {
                RingAvatar(it.avatarUrl, it.name, false, 48.dp)
                Column(Modifier.weight(1f)) {
                    Text(it.name, color = TextColor, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    Text(it.preview, color = TextMute, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The badge appears only for a positive unread count, so zero or a negative count
                // hides it.
                if (it.unread > 0) Text(it.unread.toString(), color = BackgroundColor, modifier = Modifier.background(NoxRed, CircleShape).padding(horizontal = 8.dp, vertical = 4.dp), fontWeight = FontWeight.Black)
            }
        }
    }
}
