package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Reel preview card: gradient background, side action counters and bottom caption.
@Composable
private fun ReelCard(
    post: SocialPost,
    onUpdate: (SocialPost) -> Unit,
    onReport: (String, String, String) -> Unit
) {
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

        // CenterEnd follows layout direction, so in a right-to-left layout this column sits on the
        // left edge.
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
                    // Both fields are derived from the same snapshot, so liked true with 10 likes
                    // becomes liked false with 9. The card keeps no state, so the caller must
                    // store the copy for it to show.
                    onUpdate(
                        post.copy(
                            liked = !post.liked,
                            likes = if (post.liked) post.likes - 1 else post.likes + 1
                        )
                    )
                },
                color = Color.White
            )
            // The comment count is display-only here and has no click handler.
            Text("◯\n${post.comments.size}", color = Color.White.copy(alpha = .7f))
            Text("↗\nمشاركة", color = Color.White)
            // The report passes the fixed kind "reel", then the author, then the body.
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
            // A blank caption is skipped entirely, leaving no padded gap under the author line.
            if (post.body.isNotBlank()) {
                Text(
                    post.body,
                    Modifier.padding(top = 7.dp),
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // An empty mentions list still renders an empty Text with its top padding; entries are
            // separated by two spaces.
            Text(
                post.mentions.joinToString("  "),
                Modifier.padding(top = 4.dp),
                color = Color(0xFFE2B5FF),
                fontSize = 11.sp
            )
        }
    }
}
