package network.nox.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Background colour shared by the onboarding tiles and cards.
private val Panel = Color(0xFF15121F)

@Composable
private fun FeatureTile(icon: String, title: String, detail: String) {
    // Padding before the background leaves a 5dp gap between stacked tiles. Padding after it
    // insets the content inside the panel.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
            .background(Panel, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed icon width keeps titles aligned across tiles whatever glyph is shown.
        Text(icon, color = Color(0xFFD68CFF), fontSize = 21.sp, modifier = Modifier.width(36.dp))
        Column {
            Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = Color(0xFFAAA1B7), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun ChoiceCard(title: String, detail: String, onClick: () -> Unit) {
    // Outer padding comes before background and clickable, so the gap between cards is neither
    // drawn nor tappable. Clickable sits before the inner padding, so the whole painted card
    // responds to taps.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .background(Panel, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(18.dp)
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(detail, color = Color(0xFFAAA1B7), fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
