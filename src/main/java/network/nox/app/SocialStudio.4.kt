package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val SocialPanel = Color(0xFF14121E)
private val SocialText = Color(0xFFF5F0FF)
private val SocialMuted = Color(0xFFAAA2BA)
// ── Emoji library picker ───────────────────────────────────────────────────
//
// The "مكتبة الرموز التعبيرية" dialog: a search box, a horizontally-scrollable category bar,
// an adaptive grid of the matching emoji and a footer with the total emoji count.

@Composable
fun EmojiLibraryDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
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
            val visible = emojiCategories[category].items.filter { query.isBlank() || it.contains(query) }
            // Adaptive cells of at least 42.dp fit as many emoji per row as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(42.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(4.dp),
            ) {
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
            Text(
                text = "$totalCount رمزًا · 10 فئات",
                color = SocialMuted,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 7.dp),
            )
        }
    }
}
